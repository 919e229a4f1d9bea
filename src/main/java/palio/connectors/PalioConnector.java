package palio.connectors;

import groovy.lang.Closure;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

import palio.PalioException;
import palio.compiler.PalioCode;
import palio.pelements.PMedia;
import palio.pelements.PMimeType;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PTreeType;
import palio.pelements.PUser;

/**
 * This class establishes remote connection to PALIO
 */
@Deprecated
class PalioConnector extends RemoteConnector implements PalioConnectable, SQLConnectableExt {

    /**
     * The URL and settings go straight to the superclass, which is expected to call parseURL to
     * fill host, port and remoteInstance.
     */
    public PalioConnector(String URL, Properties settings) {
        super(URL, settings);
    }

    @Override
    public int getType() {
        // Reports the PALIO type constant so callers can tell this connector from JDBC-backed
        // ones.
        return SQLConnectable.PALIO;
    }

    protected static boolean acceptsURL(String URL) {
        return URL.startsWith("netobjects://");
    }

    @Override
    protected void parseURL(String URL) {
        String[] splitted = URL.split("[:/]");
        // Splitting on ':' and '/' means the host must contain neither character. A URL with fewer
        // than four parts throws ArrayIndexOutOfBoundsException here.
        host = splitted[3];
        // A non-numeric port throws NumberFormatException. A URL with no port part fails with an
        // index error before this parse.
        port = Integer.parseInt(splitted[4]);
        remoteInstance = splitted[5];
    }

    @Override
    public LinkedList read(String query) throws PalioException {
        // The operation name plus the argument list tells the remote side which read overload to
        // run. The reply is cast unchecked, so a reply of another type shows up as
        // ClassCastException here.
        return (LinkedList) sendRequest("read", query);
    }

    @Override
    public LinkedList read(String query, Object[] params) throws PalioException {
        // Passing params as a separate argument keeps the remote overload with bind parameters
        // distinct from the one without.
        return (LinkedList) sendRequest("read", query, params);
    }

    @Override
    public LinkedList read(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        // outTypeParams travels alongside params so the remote side can apply output types. The
        // local code does not check that both arrays have the same length.
        return (LinkedList) sendRequest("read", query, params, outTypeParams);
    }

    @Override
    public LinkedList read(String query, Long start, Integer count, String paramNameRowCount) throws PalioException {
        // The paging arguments are sent as boxed values, so a null start or count reaches the
        // remote side unchanged.
        return (LinkedList) sendRequest("read", query, start, count, paramNameRowCount);
    }

    @Override
    public LinkedList read(String query, Object[] params, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return (LinkedList) sendRequest("read", query, params, start, count, paramNameRowCount);
    }

    @Override
    public LinkedList read(String query, Object[] params, Object[] outTypeParams, Long start, Integer count, String paramNameRowCount) throws PalioException {
        // This overload has the same operation name and argument count as the primitive version
        // below. The remote side can only tell them apart by the runtime types of start and count.
        return (LinkedList) sendRequest("read", query, params, outTypeParams, start, count, paramNameRowCount);
    }

    @Override
    public LinkedList read(String query, Object[] params, Object[] outTypeParams, long start, int count, String paramNameRowCount) throws PalioException {
        // The primitive start and count are autoboxed to Long and Integer. The request therefore
        // carries the same argument types as the boxed overload above, while the Long-count
        // overload further down sends a Long count instead.
        return (LinkedList) sendRequest("read", query, params, outTypeParams, start, count, paramNameRowCount);
    }

    @Override
    public LinkedList readAsMaps(String query) throws PalioException {
        // Same operation as read, but the remote side returns each row as a map instead of an
        // array.
        return (LinkedList) sendRequest("readAsMaps", query);
    }

    @Override
    public LinkedList readAsMaps(String query, Object[] params) throws PalioException {
        return (LinkedList) sendRequest("readAsMaps", query, params);
    }

    @Override
    public LinkedList readAsMaps(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        return (LinkedList) sendRequest("readAsMaps", query, params, outTypeParams);
    }

    @Override
    public LinkedList readAsMaps(String query, Long start, Integer count, String paramNameRowCount) throws PalioException {
        // Mirrors the paged read overload. Only the operation name changes, so keep the two
        // families in step when altering arguments.
        return (LinkedList) sendRequest("readAsMaps", query, start, count, paramNameRowCount);
    }

    @Override
    public LinkedList readAsMaps(String query, Object[] params, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return (LinkedList) sendRequest("readAsMaps", query, params, start, count, paramNameRowCount);
    }

    @Override
    public LinkedList readAsMaps(String query, Object[] params, Object[] outTypeParams, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return (LinkedList) sendRequest("readAsMaps", query, params, outTypeParams, start, count, paramNameRowCount);
    }

    /**
     * Not supported by this connector. Calling this method always throws an exception.
     */
    @Override
    public void read(String rowParamName, String query, PalioCode code) throws PalioException {
        // The exception is created through the log configuration's createException. This differs
        // from getMetaData and the other JDBC getters, which construct PalioException directly.
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }

    /**
     * Not supported by this connector. Calling this method always throws an exception.
     */
    @Override
    public void read(String rowParamName, String query, Object[] params, PalioCode code) throws PalioException {
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }

    /**
     * Not supported by this connector. Calling this method always throws an exception.
     */
    @Override
    public void read(String rowParamName, String query, Object[] params, Object[] outTypeParams, PalioCode code) throws PalioException {
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }

    /**
     * Not supported by this connector. Calling this method always throws an exception.
     */
    @Override
    public void read(String rowParamName, String query, Long start, Integer count, PalioCode code) throws PalioException {
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }

    /**
     * Not supported by this connector. Calling this method always throws an exception.
     */
    @Override
    public void read(String rowParamName, String query, Object[] params, Long start, Integer count, PalioCode code) throws PalioException {
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }

    /**
     * Not supported by this connector. Calling this method always throws an exception.
     */
    @Override
    public void read(String query, Closure code) throws PalioException {
        // Groovy closures are rejected here, yet the Long-count Closure overload near the end of
        // the class does send its closure in a request.
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }

    /**
     * Not supported by this connector. Calling this method always throws an exception.
     */
    @Override
    public void read(String query, Object[] params, Closure code) throws PalioException {
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }

    /**
     * Not supported by this connector. Calling this method always throws an exception.
     */
    @Override
    public void read(String query, Object[] params, Object[] outTypeParams, Closure code) throws PalioException {
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }

    /**
     * Not supported by this connector. Calling this method always throws an exception.
     */
    @Override
    public void read(String query, Long start, Integer count, Closure code) throws PalioException {
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }

    /**
     * Not supported by this connector. Calling this method always throws an exception.
     */
    @Override
    public void read(String query, Object[] params, Long start, Integer count, Closure code) throws PalioException {
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }

    /**
     * Not supported by this connector. Calling this method always throws an exception.
     */
    @Override
    public int fastRead(SQLConnectable.QueryReader reader, String query, Object[] params) throws PalioException {
        // Callers that need row-by-row processing over this connector can use the varargs
        // read(QueryReader, ...) overload at the end of the class, which forwards instead of
        // throwing.
        throw getLogConfiguration().createException(new Exception("Method Not Implemented"));
    }

    @Override
    public Object[] readLine(String query) throws PalioException {
        // Returns a single row as an array. The cast happens before the caller sees the value, so
        // a null reply comes back as null.
        return (Object[]) sendRequest("readLine", query);
    }

    @Override
    public Object[] readLine(String query, Object[] params) throws PalioException {
        return (Object[]) sendRequest("readLine", query, params);
    }

    @Override
    public Object[] readLine(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        return (Object[]) sendRequest("readLine", query, params, outTypeParams);
    }

    @Override
    public HashMap readLineAsMap(String query) throws PalioException {
        // Single-row variant of readAsMaps. A null reply is returned as null rather than an empty
        // map.
        return (HashMap) sendRequest("readLineAsMap", query);
    }

    @Override
    public HashMap readLineAsMap(String query, Object[] params) throws PalioException {
        return (HashMap) sendRequest("readLineAsMap", query, params);
    }

    @Override
    public HashMap readLineAsMap(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        return (HashMap) sendRequest("readLineAsMap", query, params, outTypeParams);
    }

    @Override
    public Integer write(String query) throws PalioException {
        // The Integer cast means the remote side must answer with an Integer, such as an
        // affected-row count. Any other type throws ClassCastException.
        return (Integer) sendRequest("write", query);
    }

    @Override
    public Integer write(String query, Object[] params) throws PalioException {
        return (Integer) sendRequest("write", query, params);
    }

    @Override
    public Integer[] write(Object[] queries)
            throws PalioException {
        // queries is wrapped in a one-element array. Passed bare, an Object[] would fill
        // sendRequest's varargs parameter itself and be spread into one argument per query. The
        // reply is cast to Integer[], one entry per query as produced remotely.
        return (Integer[]) sendRequest("write", new Object[]{queries});
    }

    @Override
    public void dedicatedStart() throws PalioException {
        // The local dedicated state is set before the remote call. If sendRequest then throws, the
        // local state stays set while the remote side may not have started a dedicated
        // transaction.
        setDedicated("Transaction START");
        sendRequest("dedicatedStart");
    }

    @Override
    public void dedicatedStop() throws PalioException {
        // Local state is cleared first. isTransaction therefore returns false from this point even
        // if the remote dedicatedStop request fails.
        unsetDedicated("Transaction STOP");
        sendRequest("dedicatedStop");
    }

    @Override
    public void dedicatedCommit() throws PalioException {
        // The log line is written only after the request returns. A failed commit throws before
        // anything is logged.
        sendRequest("dedicatedCommit");
        // Logging depends on the trace-write flag of the log configuration, so with tracing off
        // commits leave no log entry.
        if (getLogConfiguration().isTraceWrite()) {
            log("Transaction COMMIT");
        }
    }

    @Override
    public void dedicatedRollback()
            throws PalioException {
        // As with commit, a rollback that throws is never logged as ROLLBACK.
        sendRequest("dedicatedRollback");
        if (getLogConfiguration().isTraceWrite()) {
            log("Transaction ROLLBACK");
        }
    }

    @Override
    public void transactionStart() throws PalioException {
        // Unlike dedicatedStart, this does not touch the local dedicated state, so isTransaction
        // is unaffected by this call.
        sendRequest("transactionStart");
    }

    @Override
    public void transactionStop() throws PalioException {
        sendRequest("transactionStop");
    }

    @Override
    public boolean isTransaction() {
        // The answer comes only from the local dedicated connection field. It does not ask the
        // remote side and is not changed by transactionStart.
        return (getDedicatedConnection() != null);
    }

    @Override
    public boolean isNoTransaction() {
        // Always the exact negation of isTransaction, since both test the same field.
        return (getDedicatedConnection() == null);
    }

    @Override
    public void commit() throws PalioException {
        sendRequest("commit");
    }

    @Override
    public void rollback() throws PalioException {
        sendRequest("rollback");
    }

    @Override
    public boolean needWriteLob() throws PalioException {
        // The reply is unboxed to boolean, so a null reply throws NullPointerException rather than
        // returning false.
        return (Boolean) sendRequest("needWriteLob");
    }

    @Override
    public void writeLob(String selectLob, Object body) throws PalioException {
        // body is sent as given. How the LOB is located by selectLob and written is decided
        // remotely.
        sendRequest("writeLob", selectLob, body);
    }

    @Override
    public void writeLob(String selectLob, Object[] selectParams, Object body)
            throws PalioException {
        sendRequest("writeLob", selectLob, selectParams, body);
    }

    @Override
    public Object[] executePL_SQL(String query, Object[] params, Object[] outNrParams) throws PalioException {
        // outNrParams is forwarded unchanged. The result array is whatever the remote procedure
        // call returns, cast to Object[].
        return (Object[]) sendRequest("executePL_SQL", query, params, outNrParams);
    }

    @Override
    public Object executeFunction(String query, Object[] params, String outType) throws PalioException {
        // No cast is applied, because the type of the function result depends on outType.
        return sendRequest("executeFunction", query, params, outType);
    }

    @Override
    public Object[] executeProcedure(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        return (Object[]) sendRequest("executeProcedure", query, params, outTypeParams);
    }

    @Override
    public Long getSequence(String sequenceName)
            throws PalioException {
        // The Long cast requires the remote side to answer with a Long. An Integer reply would
        // throw ClassCastException.
        return (Long) sendRequest("getSequence", sequenceName);
    }

    @Override
    public PTreeType getTreeType(Long ID) throws PalioException {
        // The reply is cast before use, so a null reply makes the next line throw
        // NullPointerException.
        PTreeType obj = ((PTreeType) sendRequest("getTreeType", ID));
        // The received tree type is bound to this connector's instance before the caller gets it.
        obj.setInstance(instance);
        return obj;
    }

    @Override
    public Collection getAllPages() throws PalioException {
        // The collection itself is returned after its elements are changed in place, not copied.
        Collection pages = (Collection) sendRequest("getAllPages");
        // Each element is cast to PPage. One element of another type throws ClassCastException
        // partway through, leaving earlier elements already bound to the instance.
        for (Object page : pages) {
            ((PPage) page).setInstance(instance);
        }
        return pages;
    }

    @Override
    public PPage getPage(Long ID) throws PalioException {
        // Like getTreeType, a null reply fails on the setInstance call below.
        PPage obj = ((PPage) sendRequest("getPage", ID));
        obj.setInstance(instance);
        return obj;
    }

    @Override
    public Collection getAllObjects() throws PalioException {
        // Same pattern as getAllPages, with each element cast to PObject and bound to the
        // instance.
        Collection objects = (Collection) sendRequest("getAllObjects");
        for (Object object : objects) {
            ((PObject) object).setInstance(instance);
        }
        return objects;
    }

    @Override
    public PObject getObject(Long ID) throws PalioException {
        PObject obj = ((PObject) sendRequest("getObject", ID));
        obj.setInstance(instance);
        return obj;
    }

    @Override
    public Collection getAllMedia() throws PalioException {
        // Same pattern as getAllPages, applied to PMedia elements.
        Collection allMedia = (Collection) sendRequest("getAllMedia");
        for (Object anAllMedia : allMedia) {
            ((PMedia) anAllMedia).setInstance(instance);
        }
        return allMedia;
    }

    @Override
    public PMedia getMedia(Long ID) throws PalioException {
        PMedia obj = (PMedia) sendRequest("getMedia", ID);
        obj.setInstance(instance);
        return obj;
    }

    @Override
    public PMimeType getMimeType(Long ID) throws PalioException {
        // Mime types are returned without setInstance, unlike pages and media.
        return (PMimeType) sendRequest("getMimeType", ID);
    }

    @Override
    public Collection getAllRoles() throws PalioException {
        // Role elements are not bound to the instance, and the collection is not cast element by
        // element.
        return (Collection) sendRequest("getAllRoles");
    }

    @Override
    public PRole getRole(Long ID) throws PalioException {
        return (PRole) sendRequest("getRole", ID);
    }

    @Override
    public PRole getRole(String name) throws PalioException {
        return (PRole) sendRequest("getRole", name);
    }

    @Override
    public Collection getAllPrivs() throws PalioException {
        return (Collection) sendRequest("getAllPrivs");
    }

    @Override
    public PPriv getPriv(Long ID) throws PalioException {
        return (PPriv) sendRequest("getPriv", ID);
    }

    @Override
    public PPriv getPriv(String name) throws PalioException {
        return (PPriv) sendRequest("getPriv", name);
    }

    @Override
    public LinkedList getRolesRegionsForUser(Long userID) throws PalioException {
        // The list is returned as received. Its element structure is defined by the remote
        // implementation.
        return (LinkedList) sendRequest("getRolesRegionsForUser", userID);
    }

    @Override
    public PRegion getRegion(Long ID) throws PalioException {
        return (PRegion) sendRequest("getRegion", ID);
    }

    @Override
    public PRegion getRegion(String name) throws PalioException {
        return (PRegion) sendRequest("getRegion", name);
    }

    @Override
    public PUser getUser(Long ID) throws PalioException {
        // Users fetched by ID or by name are both bound to the instance. A null reply for an
        // unknown user throws NullPointerException here.
        PUser obj = ((PUser) sendRequest("getUser", ID));
        obj.setInstance(instance);
        return obj;
    }

    @Override
    public PUser getUser(String name) throws PalioException {
        // Same binding as the ID lookup, so both paths hand out users tied to this connector's
        // instance.
        PUser obj = ((PUser) sendRequest("getUser", name));
        obj.setInstance(instance);
        return obj;
    }

    @Override
    public Collection getUsers() throws PalioException {
        // Unlike getUser, the users in this collection are returned without setInstance.
        return (Collection) sendRequest("getUsers");
    }

    @Override
    public void addUser(Long Id, String name, byte[] password, Date createdDate, Date expireDate,
            Long expireSessions, Long sessionTimeout)
            throws PalioException {
        // The password bytes and both dates are sent as passed. Any hashing or validation happens
        // remotely, if at all.
        sendRequest("addUser", Id, name, password, createdDate, expireDate, expireSessions, sessionTimeout);
    }

    @Override
    public void updateUser(Long Id, String field, Object value)
            throws PalioException {
        // field and value are forwarded as a pair. Which field names are accepted is decided
        // remotely.
        sendRequest("updateUser", Id, field, value);
    }

    @Override
    public void addRoleToUser(Long userID, Long roleID, Long regionID, Date expireDate)
            throws PalioException {
        sendRequest("addRoleToUser", userID, roleID, regionID, expireDate);
    }

    @Override
    public void removeRoleFromUser(Long userID, Long roleID, Long regionID)
            throws PalioException {
        sendRequest("removeRoleFromUser", userID, roleID, regionID);
    }

    @Override
    public void removeUser(Long userID) throws PalioException {
        sendRequest("removeUser", userID);
    }

    @Override
    public void lockUser(Long userID) throws PalioException {
        sendRequest("lockUser", userID);
    }

    @Override
    public void unlockUser(Long userID) throws PalioException {
        sendRequest("unlockUser", userID);
    }

    @Override
    public PSession getSession(Long ID) throws PalioException {
        // Sessions are bound to the instance the same way as users, with the same failure on a
        // null reply.
        PSession obj = ((PSession) sendRequest("getSession", ID));
        obj.setInstance(instance);
        return obj;
    }

    @Override
    public void putSession(PSession session)
            throws PalioException {
        // The session object is sent whole. Changes the remote side makes to it are not copied
        // back to the caller's object by this code.
        sendRequest("putSession", session);
    }

    @Override
    public int loadSessions() throws PalioException {
        // A null reply throws NullPointerException when unboxed to int.
        return (Integer) sendRequest("loadSessions");
    }

    @Override
    public void activateSession(PSession session, Long pageID, String params)
            throws PalioException {
        sendRequest("activateSession", session, pageID, params);
    }

    @Override
    public void setUserSession(PSession session)
            throws PalioException {
        sendRequest("setUserSession", session);
    }

    @Override
    public void setSessionRegion(PSession session)
            throws PalioException {
        sendRequest("setSessionRegion", session);
    }

    @Override
    public void closeSession(PSession session)
            throws PalioException {
        sendRequest("closeSession", session);
    }

    @Override
    public void addSessionParam(PSession session, String name, Object value)
            throws PalioException {
        sendRequest("addSessionParam", session, name, value);
    }

    @Override
    public void updateSessionParam(PSession session, String name, Object value)
            throws PalioException {
        sendRequest("updateSessionParam", session, name, value);
    }

    @Override
    public Long getFreeSessionID() throws PalioException {
        // The returned ID comes from the remote side, so this call alone does not reserve it
        // locally.
        return (Long) sendRequest("getFreeSessionID");
    }

    @Override
    public Long getFreeUserID() throws PalioException {
        return (Long) sendRequest("getFreeUserID");
    }

    @Override
    public void visitingPage(Long pageID, Long visitedCount, Date lastVisited)
            throws PalioException {
        sendRequest("visitingPage", pageID, visitedCount, lastVisited);
    }

    @Override
    public LinkedList getRolesList() throws PalioException {
        return (LinkedList) sendRequest("getRolesList");
    }

    @Override
    public Long getFreeRoleID() throws PalioException {
        return (Long) sendRequest("getFreeRoleID");
    }

    @Override
    public void createRole(Long ID, String name, String displayName, String description) throws PalioException {
        // Delegates with a null parentID, so both overloads send the same five-argument createRole
        // request.
        createRole(ID, name, displayName, description, null);
    }

    @Override
    public void createRole(Long ID, String name, String displayName, String description, Long parentID) throws PalioException {
        // parentID may be null, as passed by the four-argument overload.
        sendRequest("createRole", ID, name, displayName, description, parentID);
    }

    @Override
    public void updateRole(Long ID, String name, String displayName, String description, Long parentID) throws PalioException {
        // All fields are sent, so a caller must pass current values for any it does not mean to
        // change.
        sendRequest("updateRole", ID, name, displayName, description, parentID);
    }

    @Override
    public void deleteRole(Long ID) throws PalioException {
        sendRequest("deleteRole", ID);
    }

    @Override
    public LinkedList getPrivsList() throws PalioException {
        return (LinkedList) sendRequest("getPrivsList");
    }

    @Override
    public LinkedList getRolePrivs(Long roleID) throws PalioException {
        return (LinkedList) sendRequest("getRolePrivs", roleID);
    }

    @Override
    public Long getFreePrivID() throws PalioException {
        return (Long) sendRequest("getFreePrivID");
    }

    @Override
    public void createPriv(Long ID, Long typeID, String name, String code, String description) throws PalioException {
        sendRequest("createPriv", ID, typeID, name, code, description);
    }

    @Override
    public void deletePriv(Long ID) throws PalioException {
        sendRequest("deletePriv", ID);
    }

    @Override
    public void addPrivToRole(Long roleID, Long privID) throws PalioException {
        sendRequest("addPrivToRole", roleID, privID);
    }

    @Override
    public void remPrivFromRole(Long roleID, Long privID) throws PalioException {
        sendRequest("remPrivFromRole", roleID, privID);
    }

    @Override
    public void addAccessPrivToPage(Long privID, Long pageID) throws PalioException {
        sendRequest("addAccessPrivToPage", privID, pageID);
    }

    @Override
    public void delAccessPrivFromPage(Long privID, Long pageID) throws PalioException {
        sendRequest("delAccessPrivFromPage", privID, pageID);
    }

    @Override
    public Long getFreeRegionID() throws PalioException {
        return (Long) sendRequest("getFreeRegionID");
    }

    @Override
    public void createRegion(Long ID, String name, String displayName, Long parent) throws PalioException {
        sendRequest("createRegion", ID, name, displayName, parent);
    }

    @Override
    public void deleteRegion(Long ID) throws PalioException {
        sendRequest("deleteRegion", ID);
    }

    @Override
    public void putMedia(PMedia media)
            throws PalioException {
        sendRequest("putMedia", media);
    }

    @Override
    public void putObject(PObject object)
            throws PalioException {
        sendRequest("putObject", object);
    }

    @Override
    public void updateDatabase(Properties configProperties) throws PalioException {
        // The whole Properties object is sent as one argument.
        sendRequest("updateDatabase", configProperties);
    }

    @Override
    public Properties loadConfig() throws PalioException {
        // A null reply is returned as null rather than an empty Properties.
        return (Properties) sendRequest("loadConfig");
    }

    @Override
    public void setConfig(String name, String value) throws PalioException {
        sendRequest("setConfig", name, value);
    }

    @Override
    public DatabaseMetaData getMetaData() throws PalioException {
        // These JDBC-level getters throw a plain PalioException, without going through the log
        // configuration.
        throw new PalioException("Not implemented");
    }

    @Override
    public ResultSet getResultSet() throws PalioException {
        throw new PalioException("Not implemented");
    }

    @Override
    public ResultSetMetaData getResultSetMetaData() throws PalioException {
        throw new PalioException("Not implemented");
    }

    @Override
    public LinkedList read(String query, Object[] params, Object[] outTypeParams, Long start, Long count, String paramNameRowCount)
            throws PalioException {
        // The Long count is sent as a Long, so this request differs from the Integer-count
        // overloads only in the runtime type of count.
        return (LinkedList) sendRequest("read", query, params, outTypeParams, start, count, paramNameRowCount);
    }

    @Override
    public LinkedList readAsMaps(String query, Object[] params, Object[] outTypeParams, Long start, Long count, String paramNameRowCount)
            throws PalioException {
        return (LinkedList) sendRequest("readAsMaps", query, params, outTypeParams, start, count, paramNameRowCount);
    }

    @Override
    public void read(String rowParamName, String query, Object[] params, Object[] outTypeParams, Long start, Long count, PalioCode code) throws PalioException {
        // This PalioCode overload forwards rowParamName, the paging values and code in one
        // request. The other PalioCode overloads throw.
        sendRequest("read", rowParamName, query, params, outTypeParams, start, count, code);
    }

    @Override
    public void read(String query, Object[] params, Object[] outTypeParams, Long start, Long count, Closure code) throws PalioException {
        // This Closure overload sends its closure in the request, while the shorter Closure
        // overloads throw.
        sendRequest("read", query, params, outTypeParams, start, count, code);
    }

    @Override
    public int read(SQLConnectable.QueryReader reader, String query, Object... params) throws PalioException {
        // params arrives as an array and is passed as a single argument after reader and query.
        // The reply is unboxed to int, so a null reply throws NullPointerException.
        return (Integer) sendRequest("read", reader, query, params);
    }
}
