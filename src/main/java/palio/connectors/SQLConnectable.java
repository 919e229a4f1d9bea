/*
 * Declares the database access contract for connectors, with no behaviour of its own. Reads return
 * whole results as LinkedLists, single rows through readLine and readLineAsMap, or hand rows to a
 * PalioCode, a Groovy Closure or a QueryReader, each with optional parameters, types and paging.
 * Writes, batches, stored code, transaction control, LOB writes, sequences and JDBC metadata
 * complete it, together with a set of int constants.
 */
package palio.connectors;

import groovy.lang.Closure;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.LinkedList;

import palio.PalioException;
import palio.compiler.PalioCode;

public interface SQLConnectable {

    /**
     * Interface fields are implicitly public static final; the values run from -1 to 10, and none
     * of them equals 2.
     */
    int PALIO = -1;
    int GENERIC = 0;
    int ORACLE = 1;
    int POSTGRESQL = 3;
    int MSSQL = 4;
    int HSQL = 5;
    int HIBERNATE = 6;
    int DB2 = 7;
    int SYBASE = 8;
    int MYSQL = 9;
    int JTDS = 10;

    public LinkedList read(final String query) throws PalioException;

    public LinkedList read(final String query, final Object[] params) throws PalioException;

    public LinkedList read(final String query, final Object[] params, final Object[] types) throws PalioException;

    /**
     * The deprecated paging forms take count as a boxed Integer; their replacements take a Long,
     * or a primitive long and int.
     */
    @Deprecated
    public LinkedList read(final String query, final Long start, final Integer count, final String orderBy) throws PalioException;

    @Deprecated
    public LinkedList read(
            final String query,
            final Object[] params,
            final Long start,
            final Integer count,
            final String orderBy) throws PalioException;

    /**
     * With six arguments, overload resolution picks the primitive long/int form when the literals
     * fit without boxing, as in read(q, p, t, 0L, 10, o). Passing null for both start and count
     * matches both boxed forms, so that call does not compile.
     */
    public LinkedList read(
            final String query,
            final Object[] params,
            final Object[] types,
            final Long start,
            final Long count,
            final String orderBy) throws PalioException;

    @Deprecated
    public LinkedList read(
            final String query,
            final Object[] params,
            final Object[] types,
            final Long start,
            final Integer count,
            final String orderBy) throws PalioException;

    /**
     * This is the only overload with primitive paging values, so it cannot receive null for start
     * or count.
     */
    public LinkedList read(
            final String query,
            final Object[] params,
            final Object[] types,
            final long start,
            final int count,
            final String orderBy) throws PalioException;

    /**
     * Mirrors the list-returning read overloads parameter for parameter, including the deprecated
     * boxed-Integer forms, but has no primitive long/int form.
     */
    public LinkedList readAsMaps(String query) throws PalioException;

    public LinkedList readAsMaps(final String query, final Object[] params) throws PalioException;

    public LinkedList readAsMaps(
            final String query,
            final Object[] params,
            final Object[] types) throws PalioException;

    @Deprecated
    public LinkedList readAsMaps(
            final String query,
            final Long start,
            final Integer count,
            final String orderBy) throws PalioException;

    @Deprecated
    public LinkedList readAsMaps(
            final String query,
            final Object[] params,
            final Long start,
            final Integer count,
            final String orderBy) throws PalioException;

    public LinkedList readAsMaps(
            final String query,
            final Object[] params,
            final Object[] types,
            final Long start,
            final Long count,
            final String orderBy) throws PalioException;

    @Deprecated
    public LinkedList readAsMaps(
            final String query,
            final Object[] params,
            final Object[] types,
            final Long start,
            final Integer count,
            final String orderBy) throws PalioException;

    /**
     * These void overloads take a name and a PalioCode instead of returning a list; their paging
     * uses Long start and Long count, with an Integer count only in the deprecated forms.
     */
    public void read(
            final String query,
            final String name,
            final PalioCode code) throws PalioException;

    public void read(
            final String query,
            final String name,
            final Object[] params,
            final PalioCode code) throws PalioException;

    public void read(
            final String query, final String name,
            final Object[] params,
            final Object[] types,
            final PalioCode code) throws PalioException;

    @Deprecated
    public void read(
            final String query,
            final String name,
            final Long start,
            final Integer count,
            final PalioCode code) throws PalioException;

    @Deprecated
    public void read(
            final String query,
            final String name,
            final Object[] params,
            final Long start,
            final Integer count,
            final PalioCode code) throws PalioException;

    public void read(
            final String query,
            final String name,
            final Object[] params,
            final Object[] types,
            final Long start,
            final Long count,
            final PalioCode code) throws PalioException;

    /**
     * The Closure overloads mirror the PalioCode ones without the name argument.
     */
    public void read(final String query, final Closure closure) throws PalioException;

    public void read(final String query, final Object[] params, final Closure closure) throws PalioException;

    public void read(final String query, final Object[] params, final Object[] types, final Closure closure) throws PalioException;

    @Deprecated
    public void read(
            final String query, final Long start,
            final Integer count,
            final Closure closure) throws PalioException;

    @Deprecated
    public void read(
            final String query,
            final Object[] params,
            final Long start,
            final Integer count,
            final Closure closure) throws PalioException;

    public void read(
            final String query,
            final Object[] params,
            final Object[] types,
            final Long start,
            final Long count,
            final Closure closure) throws PalioException;

    /**
     * Both take their arguments as varargs after the query and return an int; a QueryReader
     * subclass supplies the read callback.
     */
    public int fastRead(final QueryReader reader, final String query, final Object... args) throws PalioException;

    public int read(final QueryReader reader, final String query, final Object... args) throws PalioException;

    public Object[] readLine(String query) throws PalioException;

    public Object[] readLine(
            final String aSQL,
            final Object[] aInParameters) throws PalioException;

    public Object[] readLine(
            final String aSQL,
            final Object[] aInParameters,
            final Object[] aTypes) throws PalioException;

    public HashMap readLineAsMap(String query) throws PalioException;

    public HashMap readLineAsMap(
            final String aSQL,
            final Object[] aInParameters) throws PalioException;

    public HashMap readLineAsMap(
            final String query,
            final Object[] aInParameters,
            final Object[] aTypes
    ) throws PalioException;

    /**
     * write(query) and write(query, params...) are separate overloads, so a call with only the
     * query binds to the first; the batch form takes an Object[] and returns an Integer[].
     */
    public Integer write(final String query) throws PalioException;

    public Integer write(final String query, final Object... params) throws PalioException;

    public Integer[] write(final Object[] batches) throws PalioException;

    public Object[] executePL_SQL(
            final String aCode,
            final Object[] aInParameters,
            final Object[] aOutParameters) throws PalioException;

    public Object executeFunction(
            final String functionName,
            final Object[] aParameters,
            final String aReturnType) throws PalioException;

    public Object[] executeProcedure(
            final String aProcedureName,
            final Object[] aInParameters,
            final Object[] aOutParameters) throws PalioException;

    /**
     * Transaction control is split into start/stop and commit/rollback, and isTransaction and
     * isNoTransaction are two separate methods, so each implementation decides how they relate.
     */
    public void transactionStart() throws PalioException;

    public void transactionStop() throws PalioException;

    public void commit() throws PalioException;

    public void rollback() throws PalioException;

    public boolean isTransaction();

    public boolean isNoTransaction();

    public void writeLob(
            final String query,
            final Object lob) throws PalioException;

    public void writeLob(
            final String query,
            final Object[] params,
            final Object lob) throws PalioException;

    public Long getSequence(final String name) throws PalioException;

    public DatabaseMetaData getMetaData() throws PalioException;

    public ResultSet getResultSet() throws PalioException;

    public ResultSetMetaData getResultSetMetaData() throws PalioException;

    public int getType();

    public String getName();

    public String getUrl();

    public boolean needWriteLob() throws PalioException;

    /**
     * A class nested in an interface is implicitly public and static, so it can be subclassed
     * without an SQLConnectable instance, for example as an anonymous class passed to read or
     * fastRead.
     */
    public abstract class QueryReader {

        public abstract void read(final Object[] row) throws PalioException;
    }
}
