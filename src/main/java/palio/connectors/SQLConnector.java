/*
 * Implements the JDBC side of a pooled database connector. Connections come from PooledConnector,
 * statements are built here, and result sets become Object[] rows, HashMaps, a column-described
 * SQLQueryResult, or per-row callbacks into Palio code or Groovy closures. The read, write and
 * executePL_SQL methods that fetch a pooled connection themselves try once. On failure they call
 * reconnect and try a second time, closing the connection and raising a PalioException if that
 * also fails. Their finally step closes the statement, hands the connection back through
 * putConnection and records trace and debug entries. Dialects plug in through the abstract value,
 * type and LOB methods, while some branches test getType() for PostgreSQL or MSSQL. Paging by
 * start row and count, and total row counting, use scrollable result sets until a driver refuses
 * them; after that, rows are skipped by stepping with next.
 */
package palio.connectors;

import groovy.lang.Closure;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.connectors.schema.SQLBatch;
import palio.modules.Palio;
import palio.util.AttackDetection;

public abstract class SQLConnector extends PooledConnector implements SQLConnectableExt {

    /**
     * Maps numeric connector type codes to display names. The map is wrapped unmodifiable, so the
     * map handed out by getConnectorTypes rejects changes from callers.
     */
    private static final Map<Integer, String> ConnectorTypes;

    static {
        // Filled in a temporary map and published only once every entry is in. Code 2 has no
        // entry, so looking it up yields null.
        Map<Integer, String> temporaryMap = new HashMap<Integer, String>(17);
        temporaryMap.put(-1, "PALIO");
        temporaryMap.put(0, "GENERIC");
        temporaryMap.put(1, "ORACLE");
        temporaryMap.put(3, "POSTGRESQL");
        temporaryMap.put(4, "MSSQL");
        temporaryMap.put(5, "HSQL");
        temporaryMap.put(6, "HIBERNATE");
        temporaryMap.put(7, "DB2");
        temporaryMap.put(8, "SYBASE");
        temporaryMap.put(9, "MYSQL");
        ConnectorTypes = Collections.unmodifiableMap(temporaryMap);
    }

    public static Map<Integer, String> getConnectorTypes() {
        return ConnectorTypes;
    }

    /**
     * Selects the row shape built by the LinkedList executeQuery: RESULT_Normal gives an Object[]
     * per row, RESULT_HashMap gives a HashMap keyed by column label.
     */
    private static final int RESULT_Normal = 0;
    private static final int RESULT_HashMap = 1;
    /**
     * Hold the result set and its metadata for the row loop currently running on this thread, so
     * getResultSet and getResultSetMetaData work from inside PalioCode or Closure row callbacks.
     * Each such loop removes them again in its finally block.
     */
    protected final ThreadLocal<ResultSet> localResultSet = new ThreadLocal<ResultSet>();
    protected final ThreadLocal<ResultSetMetaData> localResultSetMetaData = new ThreadLocal<ResultSetMetaData>();
    /**
     * When set, connections are opened through this driver instance; when null, newConnection
     * falls back to DriverManager with the same url and properties.
     */
    protected Driver driver;
    protected String initSQL;
    protected String refreshSQL;
    /**
     * Starts true and is cleared for the life of this connector the first time the driver throws
     * while creating a scroll-insensitive statement. Paging then steps through rows with next, and
     * total counts come from reading to the end.
     */
    protected boolean enableScroll = true;
    protected Date actionStart;
    protected int preparedStatementCacheSize;
    /**
     * Case applied to column labels used as HashMap keys. Only the property values "upper" and
     * "lower" are recognised; anything else, including no value, leaves labels as the driver
     * reports them.
     */
    protected Chars columnLabelingOverride;

    protected enum Chars {none,upper,lower}

    /**
     * A zero pool limit from the base class counts as unset and gets a default: 30 * 60 * 1000 =
     * 1,800,000 ms inactivity, 12 * 60 * 60 * 1000 = 43,200,000 ms lifetime, and 100000 uses per
     * connection.
     */
    public SQLConnector(String url, Properties properties) {
        super(url, properties);
        if (maxInactivity == 0)
            maxInactivity = 30 * 60 * 1000; // 30 min
        if (maxLifeTime == 0)
            maxLifeTime = 12 * 60 * 60 * 1000; // 12 h
        if (maxUseCount == 0)
            maxUseCount = 100000;
        initSQL = this.properties.getProperty("initSQL");
        refreshSQL = this.properties.getProperty("refreshSQL");
        String columnLabelingOverrideString = this.properties.getProperty("columnLabelingOverride");
        if ("upper".equals(columnLabelingOverrideString)) {
            columnLabelingOverride = Chars.upper;
        } else if ("lower".equals(columnLabelingOverrideString)) {
            columnLabelingOverride = Chars.lower;
        } else {
            columnLabelingOverride = Chars.none;
        }
        // Falls back to -1 when the preparedStatementCacheSize parameter is absent.
        preparedStatementCacheSize = getIntParam("preparedStatementCacheSize", -1);
    }

    @Override
    public void init() throws PalioException {
        super.init();
        // Replaces sharedConfiguration after base initialisation, keeping its log name and its
        // read, write and execute trace flags but switching to the sqlConnector and
        // sqlConnector.error log names.
        sharedConfiguration = new ConnectorLogConfiguration((sharedConfiguration.getNameForLog()), "sqlConnector", "sqlConnector.error", sharedConfiguration.isTraceRead(), sharedConfiguration.isTraceWrite(), sharedConfiguration.isTraceExecute());
    }

    /**
     * Stamps actionStart with the current time; no other method in this class reads the field.
     */
    public void debugInit() {
        actionStart = new Date();
    }

    /**
     * Appends one timing record to the current request's SQL debug list, and does nothing when
     * there is no current request or it keeps no list. Each record is an Object[] of option, ms
     * from request start to query start, query duration, query, params, start, count, result
     * count, page code and object code. Example: request started at 1000, the query began at
     * startTime 1500 and this runs at 1700, giving timeMs 200 and timeFromStartMs 1700 - 1000 -
     * 200 = 500.
     */
    public static void debugSave(String query, Object[] params, long start, long count, int resultCount, long startTime, String option) {
        Current current = Instance.getCurrent();
        LinkedList sqlDebug;
        if (current != null && (sqlDebug = current.getSqlDebug()) != null) {
            String pageCode = null;
            String objectCode = null;
            Long pageID = current.getPageID();
            // The page code is only looked up when the request carries a page id; otherwise it
            // stays null in the record.
            if (pageID != null) {
                pageCode = current.getPageCode();
            }
            ObjectExecutionContext object = current.getObjectExecutionContext();
            if (object != null) {
                objectCode = object.getCode();
            }
            Long timeMs = System.currentTimeMillis() - startTime;
            // Subtracting timeMs moves the reference point from now back to the moment the query
            // started.
            Long timeFromStartMs = System.currentTimeMillis() - Instance.getCurrent().getStartTime().getTime() - timeMs;
            sqlDebug.add(new Object[]{option, timeFromStartMs, timeMs, query, params, Long.valueOf(start), Long.valueOf(count), Integer.valueOf(resultCount), pageCode, objectCode});
        }
    }

    /**
     * Dialect hook that reads one column, numbered from 1, into a Java value; used for every
     * column that has no declared out type.
     */
    protected abstract Object resolveDataValue(ResultSet rSet, int column) throws SQLException;

    /**
     * Dialect hook turning a Java class, or null, into the SQL type code passed to setNull and
     * registerOutParameter; function is true only for calls made through executeFunction.
     */
    protected abstract int resolveJavaType(Class type, boolean function) throws SQLException;

    protected abstract void writeClob(Clob clob, String body) throws Exception;

    protected abstract void writeBlob(Blob blob, byte[] body) throws Exception;

    protected abstract void writeBlob(Blob blob, Object body) throws Exception;

    /**
     * Hook for a freshly opened JDBC connection, run after auto-commit is switched on and before
     * wrapping and initSQL; empty unless a subclass overrides it.
     */
    protected void newConnectionInit(Connection connection) throws SQLException {
    }

    /**
     * Opens a raw JDBC connection, forces auto-commit on, runs the subclass hook, then wraps the
     * connection. When the pool passes an existing SQLConnection, that wrapper is re-initialised
     * with the new JDBC connection instead of a new one being made. Connect failures are logged
     * and rethrown unchanged.
     */
    @Override
    protected SQLConnection newConnection(PooledConnection oldConn) throws SQLException {
        SQLConnection sqlConnection = (SQLConnection) oldConn;
        log("Connecting to database");
        Connection conn;
        try {
            if (driver != null) {
                conn = driver.connect(url, properties);
            } else {
                conn = DriverManager.getConnection(url, properties);
            }
        } catch (SQLException ex) {
            logError("Can't connect to database", ex);
            throw ex;
        }
        log("Connected to database");
        conn.setAutoCommit(true);
        newConnectionInit(conn);
        if (sqlConnection == null)
            sqlConnection = new SQLConnection(this);
        sqlConnection.init(conn);
        // initSQL runs once per new connection. If it fails, the error is logged and initSQL is
        // cleared, so later connections open without running it at all.
        if (initSQL != null) {
            Statement stat = getStatement(sqlConnection);
            try {
                stat.execute(initSQL);
            } catch (Throwable e) {
                logError("Can't execute init SQL: " + initSQL, e);
                initSQL = null;
            }
            stat.close();
        }
        return sqlConnection;
    }

    /**
     * Fetch size follows the requested row count. An unlimited count of Integer.MAX_VALUE uses
     * 1000 rows per round trip on PostgreSQL and 100 on every other type. Example: count 25 gives
     * fetch size 25.
     */
    private void setFetchSize(SQLConnection conn, Statement stat, int count) throws SQLException {
        if (getType() == POSTGRESQL) {
            stat.setFetchSize(count < Integer.MAX_VALUE ? count : 1000);
            // The PostgreSQL JDBC driver only fetches in batches when auto-commit is off, so
            // non-dedicated connections switch to manual commit here. finishRead switches them
            // back before the connection returns to the pool; dedicated connections keep their
            // current mode.
            if (!conn.isDedicated())
                conn.getConnection().setAutoCommit(false);
        } else if (getType() == ORACLE)
            stat.setFetchSize(count < Integer.MAX_VALUE ? count : 100);
        else
            stat.setFetchSize(count < Integer.MAX_VALUE ? count : 100);
    }

    /**
     * Closes the statement, ignoring close errors, and hands the connection back with
     * putConnection. A connection that is no longer open is still returned, but its statement is
     * left alone. On PostgreSQL, auto-commit is restored on non-dedicated connections, undoing
     * setFetchSize. A null conn means none was obtained, and nothing happens.
     */
    private void finishRead(SQLConnection conn, Statement stat) {
        if (conn != null) {
            if (conn.isOpen()) {
                try {
                    stat.close();
                } catch (Exception ex) {
                }
                if (getType() == POSTGRESQL) {
                    if (conn != null && !conn.isDedicated()) {
                        try {
                            conn.getConnection().setAutoCommit(true);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            putConnection(conn);
        }
    }

    /**
     * Same cleanup, then a READ trace line when read tracing is on, and the query is always
     * offered to debugSave. result is -1 when the read failed before producing rows.
     */
    private void finishRead(SQLConnection conn, Statement stat, String query, Object[] params, long start, int count, int result, long before) {
        finishRead(conn, stat);
        if (getLogConfiguration().isTraceRead()) {
            log(query, params, start, count, result, System.currentTimeMillis() - before, "READ");
        }
        SQLConnector.debugSave(query, params, start, count, result, before, "READ");
    }

    /**
     * Plain statement with driver defaults and no fetch size; used by writes, streaming reads,
     * initSQL and refreshSQL.
     */
    private Statement getStatement(SQLConnection conn) throws SQLException {
        return conn.getConnection().createStatement();
    }

    /**
     * Tries a scroll-insensitive, read-only statement when paging needs one. If the driver throws,
     * enableScroll is cleared for all later calls and a default statement is made instead. In both
     * cases the fetch size is then applied.
     */
    private Statement getStatement(SQLConnection conn, int count, boolean scroll) throws SQLException {
        Connection c = conn.getConnection();
        Statement s = null;
        if (scroll) {
            try {
                s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            } catch (Throwable e) {// driver without scrollable result sets
                enableScroll = false;
            }
        }
        if (s == null) {
            s = c.createStatement();
        }
        setFetchSize(conn, s, count);
        return s;
    }

    /**
     * Binds params to positions from 1. A null or a Class object becomes SQL NULL, with its SQL
     * type from resolveJavaType for that class (null when no class is given). Any java.util.Date,
     * including java.sql subclasses, is rebound as a Timestamp so the time of day is sent too.
     * Everything else goes through setObject.
     */
    private void setParams(PreparedStatement pStat, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null || params[i] instanceof Class) {
                pStat.setNull(i + 1, resolveJavaType((Class) params[i], false));
            } else if (params[i] instanceof java.util.Date)
                pStat.setObject(i + 1, new Timestamp(((java.util.Date) params[i]).getTime()));
            else {
                // MSSQL: large byte arrays are sent as a stream
                if (getType() == MSSQL && params[i] instanceof byte[] && ((byte[]) params[i]).length > 10485760) {
                    // On MSSQL, byte arrays longer than 10485760 bytes (10 MiB) are streamed with
                    // their exact length. Smaller arrays, and every other connector type, use
                    // setObject.
                    pStat.setBinaryStream(i + 1, new ByteArrayInputStream((byte[]) params[i]), ((byte[]) params[i]).length);
                } else {
                    pStat.setObject(i + 1, params[i]);
                }
            }
        }
    }

    /**
     * Used by the writes: binds parameters with no scroll mode, no fetch size and no injection
     * check.
     */
    private PreparedStatement prepareStatement(SQLConnection conn, String query, Object[] params) throws SQLException {
        PreparedStatement pStat = conn.getConnection().prepareStatement(query);
        setParams(pStat, params);
        return pStat;
    }

    /**
     * Read variant that picks the scroll mode as getStatement does, sets the fetch size and binds
     * the parameters. It then runs every String parameter through
     * AttackDetection.detectSqlInjection together with the query. It passes the current request
     * when one exists, and otherwise this connector's instance.
     */
    private PreparedStatement prepareStatement(SQLConnection conn, String query, Object[] params, int count, boolean scroll) throws SQLException {
        Connection c = conn.getConnection();
        PreparedStatement pStat = null;
        if (scroll) {
            try {
                pStat = c.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            } catch (Throwable e) {// driver without scrollable result sets
                enableScroll = false;
            }
        }
        if (pStat == null) {
            pStat = c.prepareStatement(query);
        }
        setFetchSize(conn, pStat, count);
        setParams(pStat, params);
        Current current = Instance.getCurrent();
        for (Object param : params) {
            if (param instanceof String) {
                if (current != null) {
                    AttackDetection.detectSqlInjection((String) param, query, current);
                } else {
                    AttackDetection.detectSqlInjection((String) param, query, null, instance, null, null);
                }
            }
        }
        return pStat;
    }

    /**
     * Streams every row to reader as an Object[], with no paging, and returns how many rows were
     * delivered. SQLExceptions are converted through the log configuration, and anything the
     * reader throws propagates. The result set is closed in finally, ignoring close errors.
     */
    private int executeQuery(SQLConnectable.QueryReader reader, ResultSet rSet, Object[] outTypeParams) throws Throwable {
        int counter = 0;
        try {
            try {
                ResultSetMetaData metaData = rSet.getMetaData();
                int colCount = metaData.getColumnCount();
                while (rSet.next()) {
                    reader.read(getRowFromRSet(rSet, outTypeParams, colCount));
                    counter++;
                }
            } catch (SQLException e) {
                throw getLogConfiguration().createException(e);
            }
        } finally {
            try {
                rSet.close();
            } catch (Exception e) {
            }
        }
        return counter;
    }

    /**
     * Row loop for PalioCode callbacks: positions at start, then for up to count rows stores the
     * row as Palio parameter rowParamName and runs code.code, returning how many rows ran.
     * Scrolling uses absolute(start - 1) because the following next moves onto row start;
     * otherwise next is called start - 1 times. Example: start 3 without scrolling steps over rows
     * 1 and 2, so the first callback sees row 3.
     */
    private int executeQuery(ResultSet rSet, Object[] outTypeParams, int start, int count, String rowParamName, PalioCode code, boolean scroll) throws PalioException {
        int counter = 0;
        try {
            try {
                int pos = 1;
                boolean notLast = true;
                // Drops a scroll request once the driver has refused scrollable statements,
                // including when getStatement cleared enableScroll during this very call, so
                // absolute is not called on a forward-only result set.
                scroll &= enableScroll;
                ResultSetMetaData metaData = rSet.getMetaData();
                // Published for getResultSet and getResultSetMetaData while callbacks run; removed
                // in finally even when code throws.
                localResultSet.set(rSet);
                localResultSetMetaData.set(metaData);
                int colCount = metaData.getColumnCount();
                if (start != 1) {
                    if (scroll) {
                        rSet.absolute(start - 1);
                    } else {
                        while (pos++ < start) {
                            if (!(notLast = rSet.next())) {
                                break;
                            }
                        }
                    }
                }
                // notLast is false when skipping ran past the end, so no callback runs. A count of
                // Integer.MAX_VALUE means reading to the end.
                while (notLast && counter < count) {
                    if (!(notLast = rSet.next())) {
                        break;
                    }
                    counter++;
                    Palio.setParam(rowParamName, getRowFromRSet(rSet, outTypeParams, colCount));
                    PalioCompiler.execute(code.code);
                }
            } catch (SQLException e) {
                throw getLogConfiguration().createException(e);
            }
        } finally {
            localResultSet.remove();
            localResultSetMetaData.remove();
            try {
                rSet.close();
            } catch (Exception e) {
            }
        }
        return counter;
    }

    /**
     * Same paging as the PalioCode loop, but each row is passed to the closure as its argument
     * instead of through a Palio parameter.
     */
    private int executeQuery(ResultSet rSet, Object[] outTypeParams, int start, int count, Closure code, boolean scroll) throws PalioException {
        int counter = 0;
        try {
            try {
                int pos = 1;
                boolean notLast = true;
                scroll &= enableScroll;
                ResultSetMetaData metaData = rSet.getMetaData();
                localResultSet.set(rSet);
                localResultSetMetaData.set(metaData);
                int colCount = metaData.getColumnCount();
                if (start != 1) {
                    if (scroll) {
                        rSet.absolute(start - 1);
                    } else {
                        while (pos++ < start) {
                            if (!(notLast = rSet.next())) {
                                break;
                            }
                        }
                    }
                }
                while (notLast && counter < count) {
                    if (!(notLast = rSet.next())) {
                        break;
                    }
                    counter++;
                    code.call(getRowFromRSet(rSet, outTypeParams, colCount));
                }
            } catch (SQLException e) {
                throw getLogConfiguration().createException(e);
            }
        } finally {
            localResultSet.remove();
            localResultSetMetaData.remove();
            try {
                rSet.close();
            } catch (Exception e) {
            }
        }
        return counter;
    }

    /**
     * Builds a display page: column names and Java class names from the metadata, up to count rows
     * with LOBs shortened by compactForDesigner, and allCount as the total row count of the query.
     * The data list starts with capacity count, or 50 when unlimited.
     */
    private SQLQueryResult executeQuery(ResultSet rSet, int start, int count, boolean scroll) throws PalioException {
        SQLQueryResult result;
        try {
            try {
                int counter = 0;
                int pos = 1;
                boolean notLast = true;
                scroll &= enableScroll;
                result = new SQLQueryResult();
                result.data = new ArrayList<>(count < Integer.MAX_VALUE ? count : 50);
                ResultSetMetaData metaData = rSet.getMetaData();
                int colCount = metaData.getColumnCount();
                result.columnNames = new String[colCount];
                for (int i = 0; i < colCount; i++) {
                    result.columnNames[i] = metaData.getColumnName(i + 1);
                }
                result.columnTypes = new String[colCount];
                for (int i = 0; i < colCount; i++) {
                    result.columnTypes[i] = metaData.getColumnClassName(i + 1);
                }
                // pos tracks rows consumed plus one, which the total count below relies on. After
                // skipping it equals start, unless the result ran out first.
                if (start != 1) {
                    if (scroll) {
                        pos = start;
                        rSet.absolute(pos - 1);
                    } else {
                        while (notLast && pos < start) {
                            if (!(notLast = rSet.next())) {
                                break;
                            }
                            pos++;
                        }
                    }
                }
                while (notLast && counter < count) {
                    if (!(notLast = rSet.next())) {
                        break;
                    }
                    counter++;
                    result.data.add(compactForDesigner(getRowFromRSet(rSet, null, colCount)));
                }
                // With scrolling, last() and getRow give the total directly; otherwise the
                // remaining rows are read and counted. Example: 10 rows, start 3, count 2 gives
                // pos 3 after skipping, 5 after the page and 11 after draining six more rows, so
                // allCount = 10.
                if (scroll) {
                    rSet.last();
                    result.allCount = rSet.getRow();
                } else {
                    pos += counter;
                    while (notLast) {
                        if (!(notLast = rSet.next())) {
                            break;
                        }
                        pos++;
                    }
                    result.allCount = pos - 1;
                }
            } catch (SQLException e) {
                throw getLogConfiguration().createException(e);
            }
        } finally {
            try {
                rSet.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Shortens LOB values in place. A Clob longer than 1024 characters becomes its first 1020
     * characters plus " ...", exactly 1024 in all, and a shorter Clob becomes its full text. A
     * Blob becomes at most its first 1024 bytes. Other values are untouched, and the same array is
     * returned.
     */
    private static Object[] compactForDesigner(Object[] row) throws SQLException {
        final int s = row.length;
        Object data;
        for (int i = 0; i < s; i++) {
            if ((data = row[i]) instanceof Clob) {
                Clob clob = (Clob) data;
                row[i] = clob.length() > 1024 ? (clob.getSubString(1, 1020) + " ...") : clob.getSubString(1, (int) clob.length());
            } else if (data instanceof Blob) {
                Blob blob = (Blob) data;
                row[i] = blob.getBytes(1, 1024);
            }
        }
        return row;
    }

    /**
     * Collects column labels (the alias when the query gives one), cased as columnLabelingOverride
     * says; only the HashMap row shape uses them.
     */
    private String[] getColumns(ResultSetMetaData metaData) throws SQLException {
        int colCount = metaData.getColumnCount();
        String columnNames[] = new String[colCount];
        int i = 0;
        while (i < colCount) {
            if (columnLabelingOverride == Chars.upper) {
                // columnNames[i++] fixes the index before the increment and the right side sees
                // the incremented value, so slot 0 receives label 1, matching 0-based arrays to
                // 1-based JDBC columns.
                columnNames[i++] = metaData.getColumnLabel(i).toUpperCase();
            } else if (columnLabelingOverride == Chars.lower) {
                columnNames[i++] = metaData.getColumnLabel(i).toLowerCase();
            } else {
                columnNames[i++] = metaData.getColumnLabel(i);
            }

        }
        return columnNames;
    }

    /**
     * Row loop behind the LinkedList reads. It skips to start like the other loops and collects up
     * to count rows as Object[] or HashMap depending on resultType. When paramNameRowCount is
     * given, it stores the query's total row count as a Long in that Palio parameter.
     */
    private LinkedList executeQuery(ResultSet rSet, Object[] outTypeParams, int start, int count, String paramNameRowCount, int resultType, boolean scroll) throws PalioException {
        LinkedList result;
        try {
            try {
                int counter = 0;
                int pos = 1;
                boolean notLast = true;
                scroll &= enableScroll;
                result = new LinkedList();
                ResultSetMetaData metaData = rSet.getMetaData();
                int colCount = metaData.getColumnCount();
                String[] columns = null;
                if (resultType == RESULT_HashMap) {
                    columns = getColumns(metaData);
                }
                if (start != 1) {
                    if (scroll) {
                        pos = start;
                        rSet.absolute(pos - 1);
                    } else {
                        while (notLast && pos < start) {
                            if (!(notLast = rSet.next())) {
                                break;
                            }
                            pos++;
                        }
                    }
                }
                // next is the last test in the condition, so once count rows are collected no
                // further row is consumed; the counting step below starts from the row after the
                // page.
                while (notLast && counter < count && (notLast = rSet.next())) {
                    counter++;
                    if (resultType == RESULT_HashMap) {
                        result.add(getRowFromRSetAsHashMap(rSet, outTypeParams, columns));
                    } else {
                        result.add(getRowFromRSet(rSet, outTypeParams, colCount));
                    }
                }
                // Without scrolling, the total comes from draining the rest of the result set, so
                // a row count on a large query reads it fully. Example: 7 rows, start 1, count 5
                // gives pos 6 after the page and 8 after rows 6 and 7, so the stored count is 7.
                if (paramNameRowCount != null) {
                    if (scroll) {
                        rSet.last();
                        Palio.setParam(paramNameRowCount, Long.valueOf(rSet.getRow()));
                    } else {
                        pos += counter;
                        while (notLast) {
                            if (!(notLast = rSet.next())) {
                                break;
                            }
                            pos++;
                        }
                        Palio.setParam(paramNameRowCount, Long.valueOf(pos - 1L));
                    }
                }
            } catch (SQLException e) {
                throw getLogConfiguration().createException(e);
            }
        } finally {
            try {
                rSet.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Reverse of the outTypeParams names: returns the name for a Java class. java.sql.Date and
     * java.util.Date both give "Date", classes are compared exactly so subclasses do not match,
     * and any other class raises a RuntimeException.
     */
    public static String getOutTypeParamForClass(Class clazz) {
        if (clazz == String.class)
            return "String";
        else if (clazz == Timestamp.class)
            return "Timestamp";
        else if (clazz == java.sql.Date.class)
            return "Date";
        else if (clazz == java.util.Date.class)
            return "Date";
        else if (clazz == Long.class)
            return "Long";
        else if (clazz == BigDecimal.class)
            return "BigDecimal";
        else if (clazz == BigInteger.class)
            return "BigInteger";
        else if (clazz == Integer.class)
            return "Integer";
        else if (clazz == Clob.class)
            return "CLOB";
        else if (clazz == Blob.class)
            return "BLOB";
        else if (clazz == byte[].class)
            return "byte[]";
        else
            throw new RuntimeException("Unknown class: " + clazz.getName());
    }

    /**
     * Builds one row of colCount values. A column with a non-null entry in outTypeParams is read
     * with that declared type, and every other column goes through resolveDataValue. A null
     * outTypeParams sends every column through resolveDataValue.
     */
    private Object[] getRowFromRSet(ResultSet rSet, Object[] outTypeParams, int colCount) throws SQLException {
        Object[] row = new Object[colCount];
        int i = 0;
        while (i < colCount) {
            if (outTypeParams != null && outTypeParams[i] != null) {
                // Both the target row[i] and the cast of outTypeParams[i] are evaluated before
                // ++i, so element i is filled from JDBC column i + 1.
                row[i] = getOutTypeFromRSet(rSet, (String) outTypeParams[i], ++i);
            } else {
                row[i++] = resolveDataValue(rSet, i);
            }
        }
        return row;
    }

    /**
     * Same as getRowFromRSet but keyed by columnNames. When two columns share a label, the later
     * column's value replaces the earlier one in the map.
     */
    private HashMap getRowFromRSetAsHashMap(ResultSet rSet, Object[] outTypeParams, String[] columnNames) throws SQLException {
        HashMap row = new HashMap();
        int i = 0;
        while (i < columnNames.length) {
            if (outTypeParams != null && outTypeParams[i] != null) {
                row.put(columnNames[i++], getOutTypeFromRSet(rSet, (String) outTypeParams[i - 1], i));
            } else {
                row.put(columnNames[i++], resolveDataValue(rSet, i));
            }
        }
        return row;
    }

    /**
     * Reads one column as a declared type name. Long and Integer check wasNull so SQL NULL comes
     * back as null rather than 0. "Date" and "Timestamp" both read a Timestamp, and CLOB and BLOB
     * are read fully into a String or byte[]. An unknown name raises SQLException.
     */
    private static Object getOutTypeFromRSet(ResultSet rSet, String outTypeParam, int column) throws SQLException {
        if ("String".equals(outTypeParam)) {
            return rSet.getString(column);
        } else if ("Date".equals(outTypeParam)) {
            return rSet.getTimestamp(column);
        } else if ("Long".equals(outTypeParam)) {
            long val = rSet.getLong(column);
            if (rSet.wasNull()) {
                return null;
            } else {
                return val;
            }
        } else if ("Integer".equals(outTypeParam)) {
            int val = rSet.getInt(column);
            if (rSet.wasNull()) {
                return null;
            } else {
                return val;
            }
        } else if ("Timestamp".equals(outTypeParam))
            return rSet.getTimestamp(column);
        else if ("BigDecimal".equals(outTypeParam))
            return rSet.getBigDecimal(column);
        else if ("CLOB".equals(outTypeParam)) {
            Clob clob = rSet.getClob(column);
            return clob != null ? clob.getSubString(1, (int) clob.length()) : null;
        } else if ("BLOB".equals(outTypeParam)) {
            Blob blob = rSet.getBlob(column);
            return blob != null ? blob.getBytes(1, (int) blob.length()) : null;
        } else if ("byte[]".equals(outTypeParam)) {
            return rSet.getBytes(column);
        } else {
            throw new SQLException("Unsupported SQL type: " + outTypeParam);
        }
    }

    /**
     * A null start means row 1 and a null count means no limit; count is narrowed with intValue.
     */
    @Override
    public LinkedList read(String query, Object[] params, Object[] outTypeParams, Long start, Long count, String paramNameRowCount) throws PalioException {
        long _start = start != null ? start.longValue() : 1;
        int _count = count != null ? count.intValue() : Integer.MAX_VALUE;
        return read(query, params, outTypeParams, _start, _count, paramNameRowCount, RESULT_Normal);
    }

    @Override
    public LinkedList read(String query, Object[] params, Object[] outTypeParams, long start, int count, String paramNameRowCount) throws PalioException {
        return read(query, params, outTypeParams, start, count, paramNameRowCount, RESULT_Normal);
    }

    @Override
    public LinkedList readAsMaps(String query, Object[] params, Object[] outTypeParams, Long start, Long count, String paramNameRowCount) throws PalioException {
        long _start = start != null ? start.longValue() : 1;
        int _count = count != null ? count.intValue() : Integer.MAX_VALUE;
        return read(query, params, outTypeParams, _start, _count, paramNameRowCount, RESULT_HashMap);
    }

    /**
     * Reads at most one row and returns it, or null when the query yields nothing.
     */
    @Override
    public final Object[] readLine(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        LinkedList result = read(query, params, outTypeParams, 1, 1, null, RESULT_Normal);
        return !result.isEmpty() ? (Object[]) result.get(0) : null;
    }

    /**
     * Same single-row read on a connection the caller already holds, with no pool fetch and no
     * retry.
     */
    protected final Object[] readLine(SQLConnection conn, String query, Object[] params, Object[] outTypeParams) throws PalioException {
        LinkedList result = read(conn, query, params, outTypeParams, 1, 1, null, RESULT_Normal);
        return !result.isEmpty() ? (Object[]) result.get(0) : null;
    }

    @Override
    public final HashMap readLineAsMap(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        LinkedList result = read(query, params, outTypeParams, 1, 1, null, RESULT_HashMap);
        return !result.isEmpty() ? (HashMap) result.get(0) : null;
    }

    /**
     * Core LinkedList read. A count of 0 or less means unlimited. Queries without parameters run
     * as a plain Statement, and the rest as a PreparedStatement. Either path gets one retry on the
     * connection returned by reconnect; if the retry fails too, that connection is closed and the
     * first exception is reported. finishRead in finally gets whichever statement the chosen path
     * used.
     */
    private LinkedList read(String query, Object[] params, Object[] outTypeParams, long start, int count, String paramNameRowCount, int resultType) throws PalioException {
        ConnectorLogConfiguration configuration = getLogConfiguration();
        if (count <= 0) {
            count = Integer.MAX_VALUE;
        }
        LinkedList result = null;
        final long before = System.currentTimeMillis();
        SQLConnection conn = null;
        Statement stat = null;
        PreparedStatement pStat = null;
        // A scrollable statement is requested only when paging from a row other than 1 or when a
        // total count is wanted. Example: start 1 with no count parameter gives false, and a
        // forward-only statement is used.
        boolean scroll = (start != 1 | paramNameRowCount != null) & enableScroll;
        try {
            if (params == null || params.length == 0) {//non-prepared statement
                try {
                    conn = (SQLConnection) getConnection();
                    stat = getStatement(conn, count, scroll);
                    result = executeQuery(stat.executeQuery(query), outTypeParams, (int) start, count, paramNameRowCount, resultType, scroll);
                    return result;
                } catch (Throwable e) {
                    conn = (SQLConnection) reconnect(conn, e);
                    try {
                        stat = getStatement(conn, count, scroll);
                        result = executeQuery(stat.executeQuery(query), outTypeParams, (int) start, count, paramNameRowCount, resultType, scroll);
                        return result;
                    } catch (Throwable e2) {
                        if (conn != null) {
                            conn.close();
                        }
                        throw PalioException.putException(configuration.getNameForLog(), e, configuration.getFileErrorLog());
                    }
                }
            } else {//prepared statement
                try {
                    conn = (SQLConnection) getConnection();
                    pStat = prepareStatement(conn, query, params, count, scroll);
                    result = executeQuery(pStat.executeQuery(), outTypeParams, (int) start, count, paramNameRowCount, resultType, scroll);
                    return result;
                } catch (Throwable e) {
                    conn = (SQLConnection) reconnect(conn, e);
                    try {
                        pStat = prepareStatement(conn, query, params, count, scroll);
                        result = executeQuery(pStat.executeQuery(), outTypeParams, (int) start, count, paramNameRowCount, resultType, scroll);
                        return result;
                    } catch (Throwable e2) {
                        if (conn != null) {
                            conn.close();
                        }
                        throw PalioException.putException(configuration.getNameForLog(), e, configuration.getFileErrorLog());
                    }
                }
            }
        } finally {
            // result.size() is known only on success; -1 marks a failed read in the trace and
            // debug record.
            finishRead(conn, params == null || params.length == 0 ? stat : pStat, query, params, start, count, result != null ? result.size() : -1, before);
        }
    }

    /**
     * Runs on a caller-supplied connection: no fetch or reconnect, and any failure becomes a
     * PalioException straight away. finishRead still passes conn to putConnection afterwards.
     */
    protected LinkedList read(SQLConnection conn, String query, Object[] params, Object[] outTypeParams, long start, int count, String paramNameRowCount, int resultType) throws PalioException {
        ConnectorLogConfiguration configuration = getLogConfiguration();
        if (count <= 0) {
            count = Integer.MAX_VALUE;
        }
        LinkedList result = null;
        final long before = System.currentTimeMillis();
        Statement stat = null;
        PreparedStatement pStat = null;
        boolean scroll = (start != 1 | paramNameRowCount != null) & enableScroll;
        try {
            if (params == null || params.length == 0) {//non-prepared statement
                try {
                    stat = getStatement(conn, count, scroll);
                    result = executeQuery(stat.executeQuery(query), outTypeParams, (int) start, count, paramNameRowCount, resultType, scroll);
                    return result;
                } catch (Throwable e) {
                    throw PalioException.putException(configuration.getNameForLog(), e, configuration.getFileErrorLog());
                }
            } else {//prepared statement
                try {
                    pStat = prepareStatement(conn, query, params, count, scroll);
                    result = executeQuery(pStat.executeQuery(), outTypeParams, (int) start, count, paramNameRowCount, resultType, scroll);
                    return result;
                } catch (Throwable e) {
                    throw PalioException.putException(configuration.getNameForLog(), e, configuration.getFileErrorLog());
                }
            }
        } finally {
            finishRead(conn, params == null || params.length == 0 ? stat : pStat, query, params, start, count, result != null ? result.size() : -1, before);
        }
    }

    /**
     * Display read returning an SQLQueryResult. It asks for a scrollable statement whenever
     * enableScroll allows, since allCount is always filled in. It uses a plain Statement only,
     * with no parameters.
     */
    public final SQLQueryResult read(String query, long start, int count) throws PalioException {
        ConnectorLogConfiguration configuration = getLogConfiguration();
        if (count <= 0) {
            count = Integer.MAX_VALUE;
        }
        boolean scroll = enableScroll;
        SQLQueryResult result = null;
        final long before = System.currentTimeMillis();
        SQLConnection conn = null;
        Statement stat = null;
        try {
            try {
                conn = (SQLConnection) getConnection();
                stat = getStatement(conn, count, scroll);
                result = executeQuery(stat.executeQuery(query), (int) start, count, scroll);
                return result;
            } catch (Throwable e) {
                conn = (SQLConnection) reconnect(conn, e);
                try {
                    stat = getStatement(conn, count, scroll);
                    result = executeQuery(stat.executeQuery(query), (int) start, count, scroll);
                    return result;
                } catch (Throwable e2) {
                    if (conn != null) {
                        conn.close();
                    }
                    throw PalioException.putException(configuration.getNameForLog(), e, configuration.getFileErrorLog());
                }
            }
        } finally {
            finishRead(conn, stat, query, null, start, count, result != null ? result.data.size() : -1, before);
        }
    }

    /**
     * Streams every row to reader with one retry. Unlike fastRead, cleanup records trace and debug
     * data through the logging finishRead, with start 0 and an unlimited count. resultCount stays
     * 0 when both attempts fail.
     */
    @Override
    public final int read(SQLConnectable.QueryReader reader, String query, Object... params) throws PalioException {
        ConnectorLogConfiguration configuration = getLogConfiguration();
        SQLConnection conn = null;
        Statement stat = null;
        PreparedStatement pStat = null;
        int resultCount = 0;
        final long before = System.currentTimeMillis();
        try {
            // The prepared path sets a fetch size (1000 on PostgreSQL, 100 otherwise) and checks
            // String parameters for injection; the plain path keeps driver defaults.
            if (params != null && params.length != 0) {//prepared statement
                try {
                    conn = (SQLConnection) getConnection();
                    pStat = prepareStatement(conn, query, params, Integer.MAX_VALUE, false);
                    resultCount = executeQuery(reader, pStat.executeQuery(), null);
                } catch (Throwable e) {
                    conn = (SQLConnection) reconnect(conn, e);
                    try {
                        pStat = prepareStatement(conn, query, params, Integer.MAX_VALUE, false);
                        resultCount = executeQuery(reader, pStat.executeQuery(), null);
                    } catch (Throwable e2) {
                        if (conn != null) {
                            conn.close();
                        }
                        throw PalioException.putException(configuration.getNameForLog(), e, configuration.getFileErrorLog());
                    }
                }
            } else {
                try {
                    conn = (SQLConnection) getConnection();
                    stat = getStatement(conn);
                    resultCount = executeQuery(reader, stat.executeQuery(query), null);
                } catch (Throwable e) {
                    conn = (SQLConnection) reconnect(conn, e);
                    try {
                        stat = getStatement(conn);
                        resultCount = executeQuery(reader, stat.executeQuery(query), null);
                    } catch (Throwable e2) {
                        if (conn != null) {
                            conn.close();
                        }
                        throw PalioException.putException(configuration.getNameForLog(), e, configuration.getFileErrorLog());
                    }
                }
            }
        } finally {
            finishRead(conn, params == null || params.length == 0 ? stat : pStat, query, params, 0, Integer.MAX_VALUE, resultCount, before);
        }
        return resultCount;
    }

    /**
     * Same streaming as read(reader, ...), but cleanup uses the short finishRead, so nothing is
     * traced or passed to debugSave, and the row count is returned from inside the try.
     */
    @Override
    public final int fastRead(SQLConnectable.QueryReader reader, String query, Object... params) throws PalioException {
        ConnectorLogConfiguration configuration = getLogConfiguration();
        SQLConnection conn = null;
        Statement stat = null;
        PreparedStatement pStat = null;
        try {
            if (params == null || params.length == 0) {//non-prepared statement
                try {
                    conn = (SQLConnection) getConnection();
                    stat = getStatement(conn);
                    return executeQuery(reader, stat.executeQuery(query), null);
                } catch (Throwable e) {
                    conn = (SQLConnection) reconnect(conn, e);
                    try {
                        stat = getStatement(conn);
                        return executeQuery(reader, stat.executeQuery(query), null);
                    } catch (Throwable e2) {
                        if (conn != null) {
                            conn.close();
                        }
                        throw PalioException.putException(configuration.getNameForLog(), e, configuration.getFileErrorLog());
                    }
                }
            } else {//prepared statement
                try {
                    conn = (SQLConnection) getConnection();
                    pStat = prepareStatement(conn, query, params, Integer.MAX_VALUE, false);
                    return executeQuery(reader, pStat.executeQuery(), null);
                } catch (Throwable e) {
                    conn = (SQLConnection) reconnect(conn, e);
                    try {
                        pStat = prepareStatement(conn, query, params, Integer.MAX_VALUE, false);
                        return executeQuery(reader, pStat.executeQuery(), null);
                    } catch (Throwable e2) {
                        if (conn != null) {
                            conn.close();
                        }
                        throw PalioException.putException(configuration.getNameForLog(), e, configuration.getFileErrorLog());
                    }
                }
            }
        } finally {
            finishRead(conn, params == null || params.length == 0 ? stat : pStat);
        }
    }

    /**
     * A null start means row 1 and a null count means all rows.
     */
    @Override
    public final void read(String rowParamName, String query, Object[] params, Object[] outTypeParams, Long start, Long count, PalioCode code) throws PalioException {
        long _start = start != null ? start.longValue() : 1;
        int _count = count != null ? count.intValue() : Integer.MAX_VALUE;
        read(rowParamName, query, params, outTypeParams, _start, _count, code);
    }

    /**
     * Runs code once per row, with the row stored in Palio parameter rowParamName. Scrolling is
     * requested only when start is not 1, since no total count is produced here. After a failed
     * retry the first error is converted by the log configuration, and result stays -1 in the
     * trace record.
     */
    public final void read(String rowParamName, String query, Object[] params, Object[] outTypeParams, long start, int count, PalioCode code) throws PalioException {
        if (count <= 0) {
            count = Integer.MAX_VALUE;
        }
        int result = -1;
        final long before = System.currentTimeMillis();
        SQLConnection conn = null;
        Statement stat = null;
        PreparedStatement pStat = null;
        boolean scroll = (start != 1 & enableScroll);
        try {
            if (params == null || params.length == 0) {//non-prepared statement
                try {
                    conn = (SQLConnection) getConnection();
                    stat = getStatement(conn, count, scroll);
                    result = executeQuery(stat.executeQuery(query), outTypeParams, (int) start, count, rowParamName, code, scroll);
                } catch (Throwable e) {
                    conn = (SQLConnection) reconnect(conn, e);
                    try {
                        stat = getStatement(conn, count, scroll);
                        result = executeQuery(stat.executeQuery(query), outTypeParams, (int) start, count, rowParamName, code, scroll);
                    } catch (Throwable e2) {
                        if (conn != null) {
                            conn.close();
                        }
                        throw getLogConfiguration().createException(e);
                    }
                }
            } else {//prepared statement
                try {
                    conn = (SQLConnection) getConnection();
                    pStat = prepareStatement(conn, query, params, count, scroll);
                    result = executeQuery(pStat.executeQuery(), outTypeParams, (int) start, count, rowParamName, code, scroll);
                } catch (Throwable e) {
                    conn = (SQLConnection) reconnect(conn, e);
                    try {
                        pStat = prepareStatement(conn, query, params, count, scroll);
                        result = executeQuery(pStat.executeQuery(), outTypeParams, (int) start, count, rowParamName, code, scroll);
                    } catch (Throwable e2) {
                        if (conn != null) {
                            conn.close();
                        }
                        throw getLogConfiguration().createException(e);
                    }
                }
            }
        } finally {
            finishRead(conn, params == null || params.length == 0 ? stat : pStat, query, params, start, count, result, before);
        }
    }

    /**
     * A null start means row 1 and a null count means all rows.
     */
    @Override
    public final void read(String query, Object[] params, Object[] outTypeParams, Long start, Long count, Closure code) throws PalioException {
        long _start = start != null ? start.longValue() : 1;
        int _count = count != null ? count.intValue() : Integer.MAX_VALUE;
        read(query, params, outTypeParams, _start, _count, code);
    }

    /**
     * Closure counterpart of the PalioCode read: each row goes to the closure as its argument, and
     * paging, retry and cleanup are the same.
     */
    public final void read(String query, Object[] params, Object[] outTypeParams, long start, int count, Closure code) throws PalioException {
        if (count <= 0) {
            count = Integer.MAX_VALUE;
        }
        int result = -1;
        final long before = System.currentTimeMillis();
        SQLConnection conn = null;
        Statement stat = null;
        PreparedStatement pStat = null;
        boolean scroll = (start != 1 & enableScroll);
        try {
            if (params == null || params.length == 0) {//non-prepared statement
                try {
                    conn = (SQLConnection) getConnection();
                    stat = getStatement(conn, count, scroll);
                    result = executeQuery(stat.executeQuery(query), outTypeParams, (int) start, count, code, scroll);
                } catch (Throwable e) {
                    conn = (SQLConnection) reconnect(conn, e);
                    try {
                        stat = getStatement(conn, count, scroll);
                        result = executeQuery(stat.executeQuery(query), outTypeParams, (int) start, count, code, scroll);
                    } catch (Throwable e2) {
                        if (conn != null) {
                            conn.close();
                        }
                        throw getLogConfiguration().createException(e);
                    }
                }
            } else {//prepared statement
                try {
                    conn = (SQLConnection) getConnection();
                    pStat = prepareStatement(conn, query, params, count, scroll);
                    result = executeQuery(pStat.executeQuery(), outTypeParams, (int) start, count, code, scroll);
                } catch (Throwable e) {
                    conn = (SQLConnection) reconnect(conn, e);
                    try {
                        pStat = prepareStatement(conn, query, params, count, scroll);
                        result = executeQuery(pStat.executeQuery(), outTypeParams, (int) start, count, code, scroll);
                    } catch (Throwable e2) {
                        if (conn != null) {
                            conn.close();
                        }
                        throw getLogConfiguration().createException(e);
                    }
                }
            }
        } finally {
            finishRead(conn, params == null || params.length == 0 ? stat : pStat, query, params, start, count, result, before);
        }
    }

    /**
     * Runs one update without parameters and returns the affected row count from executeUpdate.
     * The statement is closed and the connection returned in finally, with the same single retry
     * as the reads.
     */
    @Override
    public final Integer write(String query) throws PalioException {
        final long before = System.currentTimeMillis();
        SQLConnection conn = null;
        Statement stat = null;
        try {
            try {
                conn = (SQLConnection) getConnection();
                stat = getStatement(conn);
                return stat.executeUpdate(query);
            } catch (Throwable e) {
                conn = (SQLConnection) reconnect(conn, e);
                try {
                    stat = getStatement(conn);
                    return stat.executeUpdate(query);
                } catch (Throwable e2) {
                    if (conn != null) {
                        conn.close();
                    }
                    throw getLogConfiguration().createException(e);
                }
            }
        } finally {
            try {
                stat.close();
            } catch (Throwable ex) {
            }
            putConnection(conn);
            if (getLogConfiguration().isTraceWrite()) {
                // Write traces carry no paging or result size, so zeros and a -1 result count are
                // passed.
                log(query, null, 0, 0, -1, System.currentTimeMillis() - before, "WRITE");
            }
            SQLConnector.debugSave(query, null, 0, 0, -1, before, "WRITE");
        }
    }

    /**
     * Parameterised update through the simple prepareStatement, so parameters bind by the
     * setParams rules but are not checked for injection; one retry as elsewhere.
     */
    @Override
    public final Integer write(String query, Object[] params) throws PalioException {
        final long before = System.currentTimeMillis();
        PreparedStatement pStat = null;
        SQLConnection conn = null;
        try {
            try {
                conn = (SQLConnection) getConnection();
                pStat = prepareStatement(conn, query, params);
                return pStat.executeUpdate();
            } catch (Throwable e) {
                conn = (SQLConnection) reconnect(conn, e);
                try {
                    pStat = prepareStatement(conn, query, params);
                    return pStat.executeUpdate();
                } catch (Throwable e2) {
                    if (conn != null) {
                        conn.close();
                    }
                    throw getLogConfiguration().createException(e);
                }
            }
        } finally {
            try {
                pStat.close();
            } catch (Throwable ex) {
            }
            putConnection(conn);
            if (getLogConfiguration().isTraceWrite()) {
                log(query, params, 0, 0, -1, System.currentTimeMillis() - before, "WRITE");
            }
            SQLConnector.debugSave(query, params, 0, 0, -1, before, "WRITE");
        }
    }

    /**
     * Update on a caller-supplied connection, with no retry and failures converted directly. The
     * connection is still handed to putConnection in finally, like in the pooled variants.
     */
    protected final Integer write(SQLConnection conn, String query, Object[] params) throws PalioException {
        final long before = System.currentTimeMillis();
        PreparedStatement pStat = null;
        try {
            pStat = prepareStatement(conn, query, params);
            return pStat.executeUpdate();
        } catch (Throwable e) {
            throw getLogConfiguration().createException(e);
        } finally {
            try {
                pStat.close();
            } catch (Throwable ex) {
            }
            putConnection(conn);
            if (getLogConfiguration().isTraceWrite()) {
                log(query, params, 0, 0, -1, System.currentTimeMillis() - before, "WRITE");
            }
            SQLConnector.debugSave(query, params, 0, 0, -1, before, "WRITE");
        }
    }

    /**
     * Sends all queries as one JDBC batch on a single statement, and each element must be a
     * String. The int[] update counts are copied in the same order into an Integer[]. On failure
     * the whole batch is rebuilt on the reconnected connection and run again.
     */
    @Override
    public final Integer[] write(Object[] queries) throws PalioException {
        final long before = System.currentTimeMillis();
        SQLConnection conn = null;
        Statement stat = null;
        try {
            try {
                conn = (SQLConnection) getConnection();
                stat = getStatement(conn);
                for (Object query : queries) {
                    stat.addBatch((String) query);
                }
                int[] retval = stat.executeBatch();
                Integer[] ints = new Integer[retval.length];
                for (int i = ints.length - 1; i >= 0; i--) {
                    ints[i] = retval[i];
                }
                return ints;
            } catch (Throwable e) {
                conn = (SQLConnection) reconnect(conn, e);
                try {
                    stat = getStatement(conn);
                    for (Object query : queries) {
                        stat.addBatch((String) query);
                    }
                    int[] retval = stat.executeBatch();
                    Integer[] ints = new Integer[retval.length];
                    for (int i = ints.length - 1; i >= 0; i--) {
                        ints[i] = retval[i];
                    }
                    return ints;
                } catch (Throwable e2) {
                    if (conn != null) {
                        conn.close();
                    }
                    throw getLogConfiguration().createException(e);
                }
            }
        } finally {
            try {
                stat.close();
            } catch (Throwable ex) {
            }
            putConnection(conn);
            // The logged text is each query followed by "; ". For example {"A", "B"} gives "A; B;
            // ".
            StringBuilder buf = new StringBuilder(1024);
            for (Object query : queries) {
                buf.append(query).append("; ");
            }
            if (getLogConfiguration().isTraceWrite()) {
                log(buf.toString(), null, 0, 0, -1, System.currentTimeMillis() - before, "WRITE");
            }
            debugSave(buf.toString(), null, 0, 0, -1, before, "WRITE");
        }
    }

    /**
     * Runs a call statement and collects declared out parameters. In parameters bind like
     * setParams, except that resolveJavaType gets the function flag and large byte arrays are not
     * streamed. outParamTypes is indexed like params: a non-null name at i registers JDBC
     * parameter i + 1 as out, so one position can be both in and out. Returns null when
     * outParamTypes is null, otherwise values only at registered positions.
     */
    private Object[] callableStatement(Connection conn, String query, Object[] params, Object[] outParamTypes, boolean function) throws SQLException {
        CallableStatement cStat = null;
        Class[] outTypes = null;
        try {
            cStat = conn.prepareCall(query);
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    if (params[i] == null || params[i] instanceof Class) {
                        cStat.setNull(i + 1, resolveJavaType((Class) params[i], function));
                    } else if (params[i] instanceof Date) {
                        cStat.setObject(i + 1, new Timestamp(((Date) params[i]).getTime()));
                    } else {
                        cStat.setObject(i + 1, params[i]);
                    }
                }
            }
            if (outParamTypes != null) {
                outTypes = new Class[outParamTypes.length];
                for (int i = 0; i < outParamTypes.length; i++) {
                    String javaType = (String) outParamTypes[i];
                    if (javaType != null) {
                        // Accepted names are String, Date, Long, Timestamp, BigDecimal, CLOB,
                        // BLOB, byte[], Object and Boolean, with Date read as Timestamp. Any other
                        // name throws before the statement executes.
                        if ("String".equals(javaType))
                            outTypes[i] = String.class;
                        else if ("Date".equals(javaType)) {
                            outTypes[i] = Timestamp.class;
                        } else if ("Long".equals(javaType)) {
                            outTypes[i] = Long.class;
                        } else if ("Timestamp".equals(javaType))
                            outTypes[i] = Timestamp.class;
                        else if ("BigDecimal".equals(javaType))
                            outTypes[i] = BigDecimal.class;
                        else if ("CLOB".equals(javaType))
                            outTypes[i] = Clob.class;
                        else if ("BLOB".equals(javaType))
                            outTypes[i] = Blob.class;
                        else if ("byte[]".equals(javaType))
                            outTypes[i] = byte[].class;
                        else if ("Object".equals(javaType))
                            outTypes[i] = Object.class;
                        else if ("Boolean".equals(javaType))
                            outTypes[i] = Boolean.class;
                        else {
                            throw new java.sql.SQLException("Unsupported SQL type : " + javaType);
                        }
                        cStat.registerOutParameter(i + 1, resolveJavaType(outTypes[i], function));
                    }
                }
            }
            cStat.execute();
            if (outTypes != null) {
                Object[] outValues = new Object[outTypes.length];
                Class type;
                for (int i = 0; i < outTypes.length; i++) {
                    if ((type = outTypes[i]) != null) {
                        if (type == String.class)
                            outValues[i] = cStat.getString(i + 1);
                        else if (type == Timestamp.class)
                            outValues[i] = cStat.getTimestamp(i + 1);
                        else if (type == Long.class) {
                            // wasNull turns SQL NULL into null instead of 0.
                            long result = cStat.getLong(i + 1);
                            outValues[i] = cStat.wasNull() ? null : Long.valueOf(result);
                        } else if (type == BigDecimal.class)
                            outValues[i] = cStat.getBigDecimal(i + 1);
                        else if (type == byte[].class)
                            outValues[i] = cStat.getBytes(i + 1);
                        else if (type == Boolean.class)
                            outValues[i] = cStat.getBoolean(i + 1);
                        else if (type == Object.class)
                            outValues[i] = cStat.getObject(i + 1);
                        else if (type == Clob.class) {
                            // LOB out values are read fully into a String or byte[] while the
                            // statement is still open, since it is closed in finally.
                            Clob clob = cStat.getClob(i + 1);
                            outValues[i] = clob != null ? clob.getSubString(1, (int) clob.length()) : null;
                        } else if (type == Blob.class) {
                            Blob blob = cStat.getBlob(i + 1);
                            outValues[i] = blob != null ? blob.getBytes(1, (int) blob.length()) : null;
                        }
                    }
                }
                return outValues;
            }
        } finally {
            try {
                cStat.close();
            } catch (Throwable e) {
            }
        }
        return null;
    }

    @Override
    public final Object[] executePL_SQL(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        return executePL_SQL(query, params, outTypeParams, false);
    }

    /**
     * Runs callableStatement on a pooled connection with one reconnect and retry, then returns the
     * connection and writes an EXECUTE trace and debug record.
     */
    private Object[] executePL_SQL(String query, Object[] params, Object[] outTypeParams, boolean function) throws PalioException {
        final long before = System.currentTimeMillis();
        SQLConnection conn = null;
        try {
            try {
                conn = (SQLConnection) getConnection();
                return callableStatement(conn.getConnection(), query, params, outTypeParams, function);
            } catch (Throwable e) {
                conn = (SQLConnection) reconnect(conn, e);
                try {
                    return callableStatement(conn.getConnection(), query, params, outTypeParams, function);
                } catch (Throwable e2) {
                    if (conn != null) {
                        conn.close();
                    }
                    throw getLogConfiguration().createException(e);
                }
            }
        } finally {
            putConnection(conn);
            if (getLogConfiguration().isTraceExecute()) {
                log(query, params, 0, 0, -1, System.currentTimeMillis() - before, "EXECUTE");
            }
            SQLConnector.debugSave(query, params, 0, 0, -1, before, "EXECUTE");
        }
    }

    /**
     * Calls a function with JDBC escape syntax. The return value is parameter 1, so params shift
     * right by one and outType goes to index 0. Example: query "f(?, ?)" with params {a, b} runs
     * "{? = call f(?, ?)}" with params {null, a, b} and out types {outType, null, null}, returning
     * element 0. The null at index 0 is first bound as SQL NULL, then registered as out.
     */
    @Override
    public final Object executeFunction(String query, Object[] params, String outType) throws PalioException {
        Object[] newParams;
        Object[] outTypes;
        if (params != null) {
            newParams = new Object[params.length + 1];
            outTypes = new Object[newParams.length];
            System.arraycopy(params, 0, newParams, 1, params.length);
        } else {
            newParams = new Object[1];
            outTypes = new Object[1];
        }
        outTypes[0] = outType;
        return executePL_SQL("{? = call " + query + '}', newParams, outTypes, true)[0];
    }

    /**
     * Wraps query in "{call ...}" and passes in and out parameters unchanged, with the function
     * flag false.
     */
    @Override
    public final Object[] executeProcedure(String query, Object[] params, Object[] outTypesParams) throws PalioException {
        return executePL_SQL("{call " + query + '}', params, outTypesParams, false);
    }

    /**
     * Delegates to the base class's dedicated-connection handling, passing a label string.
     */
    @Override
    public final void dedicatedStart() throws PalioException {
        setDedicated("Transaction START");
    }

    @Override
    public final void dedicatedStop() {
        unsetDedicated("Transaction STOP");
    }

    @Override
    public void dedicatedCommit() throws PalioException {
        // Commits only when getDedicatedConnection returns a connection and does nothing
        // otherwise; a commit failure becomes a PalioException before any trace line is written.
        SQLConnection conn = (SQLConnection) getDedicatedConnection();
        if (conn != null) {
            try {
                conn.commit();
            } catch (Throwable e) {
                throw getLogConfiguration().createException(e);
            }
            if (getLogConfiguration().isTraceWrite()) {
                log("Transaction COMMIT");
            }
        }
    }

    @Override
    public void dedicatedRollback() {
        // Unlike commit, a rollback failure is logged and not rethrown, so the trace line is still
        // written.
        SQLConnection conn = (SQLConnection) getDedicatedConnection();
        if (conn != null) {
            try {
                conn.rollback();
            } catch (Throwable e) {
                logError("Can't ROLLBACK", e);
            }
            if (getLogConfiguration().isTraceWrite()) {
                log("Transaction ROLLBACK");
            }
        }
    }

    /**
     * Transaction control is delegated to SQLTransaction, and commit and rollback act on the
     * object SQLTransaction.get() returns.
     */
    @Override
    public final void transactionStart() throws PalioException {
        SQLTransaction.start(this);
    }

    @Override
    public final void transactionStop() throws PalioException {
        SQLTransaction.stop();
    }

    @Override
    public void commit() throws PalioException {
        SQLTransaction.get().commit();
    }

    @Override
    public void rollback() throws PalioException {
        SQLTransaction.get().rollback();
    }

    /**
     * Both flags derive only from whether a dedicated connection is present, so they are always
     * opposites.
     */
    @Override
    public boolean isTransaction() {
        return getDedicatedConnection() != null;
    }

    @Override
    public boolean isNoTransaction() {
        return getDedicatedConnection() == null;
    }

    /**
     * Writes body into the first column of the first selected row. Clob and Blob columns go
     * through the dialect's writeClob or writeBlob, and byte[] columns are updated through the
     * updatable result set followed by updateRow. A null body leaves the row untouched, but an
     * empty selection is still an error, as is a column of any other type.
     */
    private void writeLob(ResultSet result, Object body) throws PalioException, SQLException {
        if (result != null && result.next()) {
            try {
                if (body != null) {
                    Object lob = result.getObject(1);
                    if (lob instanceof Clob) {
                        writeClob((Clob) lob, (String) body);
                    } else if (lob instanceof Blob) {
                        if (body instanceof byte[]) {
                            writeBlob((Blob) lob, (byte[]) body);
                        } else {
                            writeBlob((Blob) lob, body);
                        }
                    } else if (lob instanceof byte[]) {
                        result.updateBytes(1, (byte[]) body);
                        result.updateRow();
                    } else {
                        throw new PalioException(getLogConfiguration().getNameForLog() + ' ' + Messages.getLabel("Connector.NoLobTypeSelected"));
                    }
                }
            } catch (Throwable e) {
                throw getLogConfiguration().createException(e);
            }
        } else {
            throw getLogConfiguration().createException(new Exception(Messages.getLabel("Connector.NoLobSelected")));
        }
    }

    /**
     * Runs selectLob with a forward-only, updatable cursor, on a plain statement when params is
     * null and a prepared one otherwise, then writes body. There is no retry, and parameters bind
     * with setObject directly, so nulls and dates are not converted as in setParams. Result set
     * and statements are closed before the connection goes back to the pool.
     */
    @Override
    public void writeLob(String selectLob, Object[] params, Object body) throws PalioException {
        final long before = System.currentTimeMillis();
        ResultSet result = null;
        Statement stat = null;
        PreparedStatement pstat = null;
        SQLConnection conn = (SQLConnection) getConnection();
        try {
            if (params == null) {
                stat = conn.getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                result = stat.executeQuery(selectLob);
            } else {
                pstat = conn.getConnection().prepareStatement(selectLob, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                for (int i = 0; i < params.length; i++) {
                    pstat.setObject(i + 1, params[i]);
                }
                result = pstat.executeQuery();
            }
            writeLob(result, body);
        } catch (SQLException e) {
            throw getLogConfiguration().createException(e);
        } finally {
            try {
                if (result != null) {
                    result.close();
                }
                if (pstat != null) {
                    pstat.close();
                }
                if (stat != null) {
                    stat.close();
                }
            } catch (Throwable e) {
            }
            if (getLogConfiguration().isTraceWrite()) {
                log(selectLob, null, 0, 0, -1, System.currentTimeMillis() - before, "WRITE Lob");
            }
            debugSave(selectLob, null, 0, 0, -1, before, "WRITE Lob");
            putConnection(conn);
        }
    }

    @Override
    public void writeLob(String selectLob, Object body) throws PalioException {
        // Delegates with no parameters, so a plain Statement is used.
        writeLob(selectLob, null, body);
    }

    /**
     * Returns the DatabaseMetaData of a pooled connection, with one reconnect and retry; here the
     * error reported is the second one.
     */
    @Override
    public final DatabaseMetaData getMetaData() throws PalioException {
        SQLConnection conn = null;
        try {
            try {
                conn = (SQLConnection) getConnection();
                return conn.getConnection().getMetaData();
            } catch (Throwable e) {
                conn = (SQLConnection) reconnect(conn, e);
                try {
                    conn = (SQLConnection) getConnection();
                    return conn.getConnection().getMetaData();
                } catch (Throwable e2) {
                    if (conn != null) {
                        conn.close();
                    }
                    throw getLogConfiguration().createException(e2);
                }
            }
        } finally {
            putConnection(conn);
        }
    }

    /**
     * Holds a value only while a PalioCode or Closure row loop runs on this thread; null
     * otherwise.
     */
    @Override
    public ResultSet getResultSet() {
        return localResultSet.get();
    }

    @Override
    public ResultSetMetaData getResultSetMetaData() {
        return localResultSetMetaData.get();
    }

    /**
     * Runs refreshSQL as a query on the given connection, and does nothing when it is not
     * configured. The statement is closed even when the query fails, and the failure propagates as
     * SQLException.
     */
    @Override
    protected final void refreshConnection(PooledConnection connection) throws SQLException {
        if (refreshSQL != null) {
            Statement stat = null;
            try {
                stat = getStatement((SQLConnection) connection);
                stat.executeQuery(refreshSQL);
            } finally {
                if (stat != null) {
                    stat.close();
                }
            }
        }
    }

    /**
     * Takes the base info array and overwrites slot 6 with the current enableScroll flag.
     */
    @Override
    public Object[] getInfo() {
        Object[] info = super.getInfo();
        info[6] = enableScroll;
        return info;
    }

    @Override
    public String info() {
        StringBuilder s = new StringBuilder(256);
        info(s);
        return s.toString();
    }

    /**
     * Appends an HTML table cell after the base class columns, holding the driver's class name,
     * its major.minor version and the enableScroll flag.
     */
    @Override
    protected void info(StringBuilder s) {
        super.info(s);
        s.append("<td>&nbsp;").append(driver.getClass().getSimpleName()).append(' ').append(driver.getMajorVersion()).append('.').append(driver.getMinorVersion()).append(" (");
        s.append("enableScroll: ").append(enableScroll);
        s.append(")&nbsp;</td>");
    }

    /**
     * Applies a schema batch and records the new version. The key is moduleName + "_VERSION", or
     * "VERSION" without a module; for example module "shop" gives "shop_VERSION". configProperties
     * gets the version, and the log and user information get the message, whatever the private
     * method returns, including in pretend mode.
     */
    protected boolean executeSql(String moduleName, String version, Properties configProperties, SQLBatch batch, boolean pretend, boolean insert) throws PalioException {
        final String configKeyForVersion = moduleName != null ? (moduleName + "_VERSION") : "VERSION";
        executeSql(configKeyForVersion, version, batch, pretend, insert);
        configProperties.setProperty(configKeyForVersion, version);
        StringBuilder builder = new StringBuilder();
        builder.append("Database ");
        if (moduleName != null) {
            builder.append(moduleName).append(' ');
        }
        builder.append(insert ? "created of version " : "updated successful to version ");
        builder.append(version);
        final String message = builder.toString();
        log(message);
        Instance.userInformation.get(instance.getName()).addInfo(message);
        return true;
    }

    /**
     * Appends to batch the P_CONFIG statement for the version, an insert for a new database and an
     * update otherwise, so the version is stored in the same run. Example: version "5", no module,
     * insert false adds update P_CONFIG set value='5' where name ='VERSION'. The whole batch is
     * logged; pretend mode stops there returning false, otherwise each SQL runs through its own
     * write(String) call.
     */
    private boolean executeSql(String configKeyForVersion, String version, SQLBatch batch, boolean pretend, boolean insert) throws PalioException {
        log("\n----------------------------------------------------------------------------------------------------------");
        log("\nBellow SQL commands will be executed to update to version " + version + " --------------------------------");
        batch.add(insert ? "insert into P_CONFIG (name, value) values ('" + configKeyForVersion + "', '" + version + "')" : "update P_CONFIG set value='" + version + "' where name ='" + configKeyForVersion + '\'');
        log(batch.toString());
        if (pretend) {
            log("No execute. Pretend option enabled.");
            return false;
        } else {
            log("Starting to execute");
            for (String sql : batch.getSqls()) {
                write(sql);
            }
            return true;
        }
    }

    /**
     * Whole-result conveniences: start 1, no limit, no row count parameter.
     */
    @Override
    public final LinkedList read(String query) throws PalioException {
        return read(query, null, null, 1, Integer.MAX_VALUE, null, RESULT_Normal);
    }

    @Override
    public final LinkedList read(String query, Object[] params) throws PalioException {
        return read(query, params, null, 1, Integer.MAX_VALUE, null, RESULT_Normal);
    }

    @Override
    public final LinkedList read(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        return read(query, params, outTypeParams, 1, Integer.MAX_VALUE, null, RESULT_Normal);
    }

    @Override
    @Deprecated
    public final LinkedList read(String query, Long start, Integer count, String paramNameRowCount) throws PalioException {
        // Deprecated overloads unbox start and count directly, so both must be non-null, unlike
        // the overloads that default missing values.
        return read(query, null, null, start.longValue(), count.intValue(), paramNameRowCount, RESULT_Normal);
    }

    @Override
    @Deprecated
    public final LinkedList read(String query, Object[] params, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return read(query, params, null, start.longValue(), count.intValue(), paramNameRowCount, RESULT_Normal);
    }

    @Override
    @Deprecated
    public final LinkedList read(String query, Object[] params, Object[] outTypeParams, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return read(query, params, outTypeParams, start.longValue(), count.intValue(), paramNameRowCount, RESULT_Normal);
    }

    @Override
    public final void read(String rowParamName, String query, PalioCode code) throws PalioException {
        // PalioCode conveniences with start 1 and no limit.
        read(rowParamName, query, null, null, 1, Integer.MAX_VALUE, code);
    }

    @Override
    public final void read(String rowParamName, String query, Object[] params, PalioCode code) throws PalioException {
        read(rowParamName, query, params, null, 1, Integer.MAX_VALUE, code);
    }

    @Override
    public final void read(String rowParamName, String query, Object[] params, Object[] outTypeParams, PalioCode code) throws PalioException {
        read(rowParamName, query, params, outTypeParams, 1, Integer.MAX_VALUE, code);
    }

    @Override
    @Deprecated
    public final void read(String rowParamName, String query, Long start, Integer count, PalioCode code) throws PalioException {
        read(rowParamName, query, null, null, start.longValue(), count.intValue(), code);
    }

    @Override
    @Deprecated
    public final void read(String rowParamName, String query, Object[] params, Long start, Integer count, PalioCode code) throws PalioException {
        read(rowParamName, query, params, null, start.longValue(), count.intValue(), code);
    }

    @Override
    public final void read(String query, Closure code) throws PalioException {
        // Closure conveniences with start 1 and no limit.
        read(query, null, null, 1, Integer.MAX_VALUE, code);
    }

    @Override
    public final void read(String query, Object[] params, Closure code) throws PalioException {
        read(query, params, null, 1, Integer.MAX_VALUE, code);
    }

    @Override
    public final void read(String query, Object[] params, Object[] outTypeParams, Closure code) throws PalioException {
        read(query, params, outTypeParams, 1, Integer.MAX_VALUE, code);
    }

    @Override
    @Deprecated
    public final void read(String query, Long start, Integer count, Closure code) throws PalioException {
        read(query, null, null, start.longValue(), count.intValue(), code);
    }

    @Override
    @Deprecated
    public final void read(String query, Object[] params, Long start, Integer count, Closure code) throws PalioException {
        read(query, params, null, start.longValue(), count.intValue(), code);
    }

    @Override
    public final LinkedList readAsMaps(String query) throws PalioException {
        // Map-shaped conveniences mirroring the read overloads, with rows keyed by cased column
        // labels.
        return read(query, null, null, 1, Integer.MAX_VALUE, null, RESULT_HashMap);
    }

    @Override
    public final LinkedList readAsMaps(String query, Object[] params) throws PalioException {
        return read(query, params, null, 1, Integer.MAX_VALUE, null, RESULT_HashMap);
    }

    @Override
    public final LinkedList readAsMaps(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        return read(query, params, outTypeParams, 1, Integer.MAX_VALUE, null, RESULT_HashMap);
    }

    @Override
    @Deprecated
    public final LinkedList readAsMaps(String query, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return read(query, null, null, start.longValue(), count.intValue(), paramNameRowCount, RESULT_HashMap);
    }

    @Override
    @Deprecated
    public final LinkedList readAsMaps(String query, Object[] params, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return read(query, params, null, start.longValue(), count.intValue(), paramNameRowCount, RESULT_HashMap);
    }

    @Override
    public final LinkedList readAsMaps(String query, Object[] params, Object[] outTypeParams, Long start, Integer count, String paramNameRowCount) throws PalioException {
        // Not deprecated, but it also unboxes start and count directly, so neither may be null.
        return read(query, params, outTypeParams, start.longValue(), count.intValue(), paramNameRowCount, RESULT_HashMap);
    }

    @Override
    public final Object[] readLine(String query) throws PalioException {
        // Single-row conveniences; a null outTypeParams sends every column through
        // resolveDataValue.
        return readLine(query, null, null);
    }

    @Override
    public final Object[] readLine(String query, Object[] params) throws PalioException {
        return readLine(query, params, null);
    }

    @Override
    public final HashMap readLineAsMap(String query) throws PalioException {
        return readLineAsMap(query, null, null);
    }

    @Override
    public final HashMap readLineAsMap(String query, Object[] params) throws PalioException {
        return readLineAsMap(query, params, null);
    }
}
