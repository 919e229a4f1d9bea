/*
 * Connects the program to a Sybase server through the jConnect JDBC driver, which is loaded once
 * when the class loads. The class converts result-set columns into Java values and maps Java
 * classes to JDBC and Sybase column types. It reports that LOB writes are not needed, and its LOB
 * write methods throw. Sequence values are built from max(ID)+1 on the matching table, and values
 * already handed out are remembered per connector instance so that repeated calls keep increasing.
 */
package palio.connectors;

import java.io.IOException;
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
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;
import palio.connectors.schema.generators.SybaseSQLGenerator;

/**
 * Connector to Sybase server.
 */
public class SybaseConnector extends SQLPalioConnector {

    /**
     * Shared by every instance; it stays null when the driver class cannot be loaded.
     */
    static private Driver connDriver = null;

    /** Last id handed out per table, so that sessions asking before the insert do not get the same max(ID)+1. */
    private final Map<String, Long> lastSequenceValues = new HashMap<String, Long>();

    static {
        try {
            // A missing driver class is logged only at info level, so the program still runs
            // without Sybase support.
            connDriver = (Driver) Class.forName("com.sybase.jdbc3.jdbc.SybDriver").newInstance();
            Logger.info("Loaded jConnect Sybase Driver.");
        } catch (ClassNotFoundException e) {
            Logger.info("No jConnect Sybase Driver.");
        } catch (Exception e) {
            Logger.error("jConnect Sybase Driver loading error: " + palio.modules.Error.stackTraceToString(e));
        }
    }

    public static final boolean acceptsURL(String anAddress) throws PalioException {
        try {
            // With no driver loaded, every address is rejected instead of failing.
            return connDriver != null && connDriver.acceptsURL(anAddress);
        } catch (SQLException e) {
            throw new PalioException(e);
        }
    }

    public SybaseConnector(String url, Properties properties) {
        super(url, properties, new SybaseSQLGenerator());
        // Every instance uses the one driver loaded in the static block.
        driver = connDriver;
        // A minimal query, stored as refreshSQL.
        refreshSQL = "select 1";
    }

    @Override
    public int getType() {
        return SQLConnectable.SYBASE;
    }

    @Override
    protected final Object resolveDataValue(final ResultSet rSet, final int column) throws SQLException {
        // The type is read from metadata for each value, so the same column may be queried many
        // times per row.
        ResultSetMetaData metaData = rSet.getMetaData();
        int dataType = metaData.getColumnType(column);
        int scale = metaData.getScale(column);

        Object newValue = null;
        switch (dataType) {
            case Types.LONGVARCHAR:
                newValue = rSet.getString(column);
                break;
            case Types.TIMESTAMP:
                newValue = rSet.getTimestamp(column);
                // Timestamps become java.util.Date holding the same milliseconds, and SQL NULL
                // stays null.
                newValue = newValue != null ? new Date(((Timestamp) newValue).getTime()) : null;
                break;
            case Types.TINYINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.SMALLINT:
                // A positive scale keeps the fraction: a numeric(10,2) holding 3.5 returns the
                // BigDecimal 3.50. A scale of 0 yields a Long.
                if (scale > 0) {
                    // broad numbers
                    BigDecimal val = rSet.getBigDecimal(column);
                    newValue = val != null ? val.setScale(scale, BigDecimal.ROUND_HALF_EVEN) : null;
                } else {
                    // integer
                    long val = rSet.getLong(column);
                    // getLong returns 0 for SQL NULL, so wasNull is what tells a real 0 apart from
                    // a missing value.
                    newValue = rSet.wasNull() ? null : val;
                }
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                double dblVal = rSet.getDouble(column);
                newValue = rSet.wasNull() ? null : dblVal;
                break;
            case Types.DATE:
                newValue = rSet.getTimestamp(column);
                newValue = newValue != null ? new Date(((Timestamp) newValue).getTime()) : null;
                break;
            case Types.TIME:
                newValue = rSet.getTimestamp(column);
                newValue = newValue != null ? new Date(((Timestamp) newValue).getTime()) : null;
                break;
            default:
                // Any other type is left to the driver's own mapping.
                newValue = rSet.getObject(column);
        }
        return newValue;
    }

    @Override
    protected final int resolveJavaType(final Class javaClass, boolean function) {
        if (javaClass == null) {
            return Types.NULL;
        } else  if (javaClass == String.class) {
            return Types.VARCHAR;
        } else if (javaClass == Timestamp.class) {
            return Types.TIMESTAMP;
        } else if (javaClass == Long.class) {
            return Types.BIGINT;
        } else if (javaClass == BigDecimal.class) {
            return Types.DECIMAL;
        } else if (javaClass == byte[].class) {
            return Types.VARBINARY;
        } else {
            return Types.OTHER;
        }
    }

    /**
     * Gives the Sybase column type used for a Java class. Booleans are stored as char(1). An
     * unlisted class throws.
     */
    protected String resolveDBType(final Class clazz) throws PalioException {
        if (clazz == String.class) {
            return "varchar";
        } else if (clazz == Long.class) {
            return "int";
        } else if (clazz == BigDecimal.class) {
            return "numeric";
        } else if (clazz == java.sql.Date.class) {
            return "datetime";
        } else if (clazz == Clob.class) {
            return "text";
        } else if (clazz == Blob.class) {
            return "image";
        } else if (clazz == Boolean.class) {
            return "char(1)";
        } else {
            throw new PalioException("Class " + clazz.toString() + " is not implemented");
        }
    }

    @Override
    public boolean needWriteLob() {
        return false;
    }

    @Override
    protected void writeClob(final Clob clob, final String body) throws SQLException, IOException {
        throw new SQLException("Operation not supported on Sybase Server");
    }

    @Override
    protected void writeBlob(final Blob blob, final byte[] body) throws SQLException, IOException {
        throw new SQLException("Operation not supported on Sybase Server");
    }

    @Override
    protected void writeBlob(final Blob blob, final Object body) throws SQLException, IOException {
        throw new SQLException("Operation not supported on Sybase Server");
    }

    @Override
    public synchronized Long getSequence(final String sequenceName) throws PalioException {
        if (sequenceName == null) {
            return null;
        }
        String tableName = sequenceName;
        // A name such as ORDERS_S reads from table ORDERS. A name without the suffix is used as
        // the table name itself.
        if (tableName.endsWith("_S")) {
            tableName = tableName.substring(0, tableName.length() - 2);
        }
        Long id = (Long) readLine("select max(ID)+1 from " + tableName)[0];
        Long last = lastSequenceValues.get(tableName);
        // An empty table gives a null max, so numbering starts at 1.
        long next = id != null ? id.longValue() : 1;
        // If max(ID)+1 is 42 and 42 was already handed out but never inserted, this returns 43.
        if (last != null && last.longValue() >= next) {
            next = last.longValue() + 1;
        }
        lastSequenceValues.put(tableName, next);
        return next;
    }
}
