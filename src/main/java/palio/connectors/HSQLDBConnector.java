/*
 * Connects to HSQLDB through a JDBC driver that is loaded once, when the class is first used, and
 * converts between result-set columns and Java values. acceptsURL lets callers test a connection
 * URL before building a connector. The constructor passes the shared driver and an HSQLDB schema
 * generator to the superclass. resolveDataValue maps SQL column types to Java values, and
 * resolveJavaType maps Java classes back to SQL types. The write methods fill LOBs starting at
 * position 1, and sequences are read with a single call statement.
 */
package palio.connectors;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;
import palio.connectors.schema.generators.HSQLDBGenerator;

/**
 * Connector to an HSQLDB database (e.g. the in-memory database of the _Admin instance).
 */
public class HSQLDBConnector extends SQLPalioConnector {

    /**
     * Stays null when the driver class is missing or fails to load; acceptsURL then returns false,
     * and new connectors get a null driver.
     */
    private static Driver connDriver;

    static {
        try {
            connDriver = (Driver) Class.forName("org.hsqldb.jdbc.JDBCDriver").newInstance();
            Logger.info("Loaded HSQLDB Driver.");
        } catch (ClassNotFoundException e) {
            Logger.info("No HSQLDB Driver.");
        } catch (Exception e) {
            Logger.error("HSQLDB Driver loading error: " + palio.modules.Error.stackTraceToString(e));
        }
    }

    public static final boolean acceptsURL(String URL) throws PalioException {
        try {
            return connDriver != null && connDriver.acceptsURL(URL);
        } catch (SQLException e) {
            throw new PalioException(e);
        }
    }

    public HSQLDBConnector(String url, Properties properties) {
        super(url, properties, new HSQLDBGenerator());
        driver = connDriver;
    }

    @Override
    public int getType() {
        return SQLConnectable.HSQL;
    }

    @Override
    protected final Object resolveDataValue(ResultSet rSet, int column) throws SQLException {
        ResultSetMetaData metaData = rSet.getMetaData();
        Timestamp date;
        // A NUMERIC or DECIMAL column with scale 0 or less falls through to the integer case and
        // comes back as a Long. For example, 42 in DECIMAL(10,0) becomes Long 42.
        switch (metaData.getColumnType(column)) {
            case Types.NUMERIC:
            case Types.DECIMAL: {
                int scale = metaData.getScale(column);
                if (scale > 0) {
                    BigDecimal val = rSet.getBigDecimal(column);
                    // Rounds half-even to the column scale, so with scale 2 the value 2.125
                    // becomes 2.12.
                    return val != null ? val.setScale(scale, BigDecimal.ROUND_HALF_EVEN) : null;
                }
            }
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT: {
                long val = rSet.getLong(column);
                // getLong returns 0 for SQL NULL, so wasNull is what tells a stored 0 apart from
                // NULL.
                return rSet.wasNull() ? null : val;
            }
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                date = rSet.getTimestamp(column);
                // DATE, TIME and TIMESTAMP are all read as a Timestamp and returned as a plain
                // Date with the same milliseconds.
                return date != null ? new Date(date.getTime()) : null;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return rSet.getBytes(column);
            case Types.BLOB: {
                Blob blob = rSet.getBlob(column);
                // JDBC LOB positions start at 1, so this reads the whole content from the first
                // byte.
                return blob != null ? blob.getBytes(1, (int) blob.length()) : null;
            }
            case Types.CLOB: {
                Clob clob = rSet.getClob(column);
                return clob != null ? clob.getSubString(1, (int) clob.length()) : null;
            }
            default:
                return rSet.getObject(column);
        }
    }

    @Override
    protected final int resolveJavaType(Class javaClass, boolean function) {
        if (javaClass == null) {
            return Types.NULL;
        }
        if (javaClass == String.class) {
            return Types.VARCHAR;
        }
        if (javaClass == Timestamp.class) {
            return Types.TIMESTAMP;
        }
        if (javaClass == Long.class) {
            return Types.NUMERIC;
        }
        if (javaClass == BigDecimal.class) {
            return Types.NUMERIC;
        }
        if (javaClass == Clob.class) {
            return Types.CLOB;
        }
        if (javaClass == Blob.class) {
            return Types.BLOB;
        }
        if (javaClass == byte[].class) {
            return Types.VARBINARY;
        }
        return Types.OTHER;
    }

    @Override
    public boolean needWriteLob() {
        return false;
    }

    @Override
    protected void writeClob(Clob clob, String body) throws SQLException {
        clob.setString(1, body);
    }

    @Override
    protected void writeBlob(Blob blob, byte[] body) throws SQLException {
        blob.setBytes(1, body);
    }

    @Override
    protected void writeBlob(Blob blob, Object body) throws SQLException, IOException {
        // Writes the object with Java serialization into the blob's stream from position 1. The
        // finally block closes the stream even if writeObject throws.
        ObjectOutputStream out = new ObjectOutputStream(blob.setBinaryStream(1));
        try {
            out.writeObject(body);
        } finally {
            out.close();
        }
    }

    @Override
    public Long getSequence(String sequenceName) throws PalioException {
        // The statement returns one row with one column. The cast to Long holds when
        // resolveDataValue returns that column through its integer branch.
        return (Long) readLine("call next value for " + sequenceName)[0];
    }
}
