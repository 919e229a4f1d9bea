/*
 * Connects the Palio layer to Microsoft SQL Server. It turns result-set columns into Java values,
 * maps Java parameter classes to JDBC types, and hands out new IDs from a counter table. To
 * allocate an ID, getSequence takes a pooled connection, marks it dedicated and first tries
 * increaseSequence on the P_SEQUENCES row. Only when that row is absent does createSequence seed
 * it from the target table's highest ID. The class stays abstract: needWriteLob reports false and
 * the three LOB write methods only throw.
 */
package palio.connectors;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Properties;

import palio.PalioException;
import palio.connectors.schema.generators.MSSQL2kGenerator;
import palio.pelements.PMedia;
import palio.pelements.PObject;

abstract public class MSSQLConnector extends SQLPalioConnector {

    public MSSQLConnector(String url, Properties properties) {
        // Passes a new MSSQL2kGenerator to the base class and sets refreshSQL to a select of the
        // server clock, a query that reads no table.
        super(url, properties, new MSSQL2kGenerator());
        refreshSQL = "select getdate()";
    }

    public int getType() {
        return SQLConnectable.MSSQL;
    }

    /**
     * Chooses the Java value from the column's JDBC type and scale. For example, a DECIMAL(10,2)
     * column yields a BigDecimal with scale 2 and an INT column yields a Long; a SQL NULL yields
     * null in the date, numeric and floating branches.
     */
    protected Object resolveDataValue(ResultSet rSet, int column)
            throws SQLException {
        ResultSetMetaData metaData = rSet.getMetaData();
        int dataType = metaData.getColumnType(column);
        int scale = metaData.getScale(column);

        Object result;
        Timestamp date;
        switch (dataType) {
            // Date, time and timestamp columns are all read as Timestamp and returned as
            // java.util.Date with the same millisecond value, so callers get a java.util.Date in
            // each of these cases.
            case Types.DATE:      //91
                date = rSet.getTimestamp(column);
                return (date != null) ? new Date(date.getTime()) : null;

            case Types.TIME:      //92
                date = rSet.getTimestamp(column);
                return (date != null) ? new Date(date.getTime()) : null;

            case Types.TIMESTAMP: //93
                date = rSet.getTimestamp(column);
                return (date != null) ? new Date(date.getTime()) : null;

            case Types.NUMERIC:
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.DECIMAL:
                // A positive scale keeps fractional digits, so the value is read as BigDecimal and
                // set to exactly that scale with half-even rounding; scale 0 or below goes to the
                // long branch.
                if (scale > 0) {
                    BigDecimal val = rSet.getBigDecimal(column);
                    return (val != null) ? val.setScale(scale,BigDecimal.ROUND_HALF_EVEN) : null;
                } else {
                    long val = rSet.getLong(column);
                    // getLong returns 0 for SQL NULL, so wasNull is what tells a real zero from a
                    // missing value; the same check applies to getDouble below.
                    return rSet.wasNull() ? null : new Long(val);
                }
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                double dblVal = rSet.getDouble(column);
                return rSet.wasNull() ? null : new Double(dblVal);
            case Types.LONGVARCHAR:
                try {
                    result = rSet.getString(column);
                } catch (SQLException e) {
                    // fall back to a blank string when the driver fails to read the value
                    result = " ";
                }

                return result;
            default:
                return rSet.getObject(column);
        }
    }

    /**
     * based on Java class resolves JDBC datatype
     *
     * @param javaClass Java Class
     * @return Type or JDBC datatype
     */
    protected final int resolveJavaType(Class javaClass, boolean function) {
        // The function flag is not consulted here. Null and String both map to VARCHAR, and any
        // class not listed maps to Types.OTHER.
        if (javaClass == null) {
            return Types.VARCHAR;
        }

        if (javaClass == String.class) {
            return Types.VARCHAR;
        }
        if (javaClass == java.sql.Timestamp.class) {
            return Types.TIMESTAMP;
        }
        if (javaClass == Long.class) {
            return Types.BIGINT;
        }
        if (javaClass == BigDecimal.class) {
            return Types.DECIMAL;
        }
        if (javaClass == byte[].class) {
            return Types.VARBINARY;
        }
        return Types.OTHER;
    }


    /**
     * Each free-ID getter passes a table name straight to getSequence; none of these names ends in
     * _S or _s, so getTableName leaves them as they are.
     */
    public Long getFreeSessionID() throws PalioException {
        return getSequence("P_SESSIONS");
    }

    public Long getFreeRegionID() throws PalioException {
        return getSequence("P_REGIONS");
    }

    public Long getFreeUserID() throws PalioException {
        return getSequence("P_USERS");
    }

    public Long getFreeRoleID() throws PalioException {
        return getSequence("P_ROLES");
    }

    public Long getFreePrivID() throws PalioException {
        return getSequence("P_PRIVS");
    }

    public boolean needWriteLob() {
        return false;
    }

    /**
     * Each LOB writer throws an SQLException whatever its arguments.
     */
    protected void writeClob(Clob clob, String body) throws SQLException, IOException {
        throw new SQLException("Operation not supported on MSSQL Server");
    }

    protected void writeBlob(Blob blob, byte[] body) throws SQLException, IOException {
        throw new SQLException("Operation not supported on MSSQL Server");
    }

    protected void writeBlob(Blob blob, Object body) throws SQLException, IOException {
        throw new SQLException("Operation not supported on MSSQL Server");
    }

    /**
     * Returns the next ID for a table. For example, with P_USERS at max ID 41 and no counter row:
     * increaseSequence returns null, createSequence returns 42 and stores 43, and the next call
     * reads 43, stores 44 and returns 43.
     */
    public Long getSequence(String sequenceName) throws PalioException {
        Long id = null;
        sequenceName = getTableName(sequenceName);
        SQLConnection connection = (SQLConnection) getFreeConnection();
        try {
            // The connection is marked dedicated for the read, update and commit cycle. The
            // finally block always unmarks it and returns it to the pool, even when an exception
            // escapes.
            connection.setDedicated();
            id = increaseSequence(connection, sequenceName);
            if (id == null) {
                try {
                    id = createSequence(connection, sequenceName);
                } catch (PalioException e2) {
                    // A failed seed is followed by one more read of the counter; if that read also
                    // throws, the sequence is reported as corrupted.
                    try {
                        id = increaseSequence(connection, sequenceName);
                    } catch (PalioException e3) {
                        throw new PalioException("Sequence " + sequenceName + " is corrupted");
                    }
                }
            }
        } finally {
            connection.unsetDedicated();
            putConnection(connection);
        }

        return id;
    }

    /**
     * Reads the counter under an update lock on its P_SEQUENCES row, then writes value+1 and
     * commits on the same connection, so the lock covers the read through the commit. Returns the
     * value before the increment, or null when no row exists for the name.
     */
    private Long increaseSequence(SQLConnection conn, String sequenceName) throws PalioException {
        Object[] result = readLine(conn, "select value from P_SEQUENCES with (updlock) where name=?", new Object[]{sequenceName}, new Object[]{"Long"});
        if (result == null) {
            return null;
        }
        Long id = (Long) result[0];
        write(conn, "update P_SEQUENCES set value=? where name=?", new Object[]{Long.valueOf(id.longValue() + 1), sequenceName});
        try {
            conn.commit();
        } catch (SQLException ex) {
            throw PalioException.putException(ex);
        }
        return id;
    }

    private Long createSequence(SQLConnection conn, String sequenceName) throws PalioException {
        try {
            // The highest ID is read through readLine without the dedicated connection. An empty
            // table gives a null max, and the sequence then starts at 1.
            Object[] result = readLine("select max(ID) from " + sequenceName);
            Long id;
            if (result == null || result[0] == null) {
                id = Long.valueOf(1L);
            } else {
                id = Long.valueOf(((Long) result[0]).longValue() + 1);
            }
            // The stored value is the one after the ID returned here, which matches how
            // increaseSequence leaves the counter.
            write(conn, "insert into P_SEQUENCES (name, value) values (?,?)", new Object[]{sequenceName, Long.valueOf(id.longValue() + 1)});
            return id;
        } catch (PalioException ex) {
            logError("Unable to get initial value for sequence: " + sequenceName, ex);
            throw ex;
        }
    }

    /**
     * Strips a trailing _S or _s so a sequence-style name maps to its table, e.g. P_USERS_S
     * becomes P_USERS; a null name throws NullPointerException.
     */
    private String getTableName(String sequenceName) {
        if (sequenceName == null) {
            throw new NullPointerException("sequence name");
        }
        if (sequenceName.endsWith("_S") || sequenceName.endsWith("_s")) {
            sequenceName = sequenceName.substring(0, sequenceName.length() - 2);
        }
        return sequenceName;
    }

    public void putMedia(PMedia media) throws PalioException {
        // Parameters are bound by position, so the array order must match the column list; the
        // primitive size is boxed into a Long.
        this.write("insert into P_MEDIA (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, LAST_UPDATED, DOC_SIZE, NAME, FILE_NAME, CONTENT, DESCRIPTION) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{
                        media.getID(),
                        media.getTypeID(),
                        media.getMimeTypeID(),
                        media.getLastUpdated(),
                        new Long(media.getSize()),
                        media.getName(),
                        media.getFileName(),
                        media.getContent(),
                        media.getDescription()});
    }

    public void putObject(PObject object) throws PalioException {
        // Uses the same positional binding as putMedia, with the language type ID filling TYPE_ID.
        this.write("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, TYPE_ID)"
                        + " values (?, ?, ?, ?, ?, ?)",
                new Object[]{
                        object.getID(),
                        object.getTypeID(),
                        object.getName(),
                        object.getTag(),
                        object.getDescription(),
                        object.getLanguageTypeId()});
    }
}
