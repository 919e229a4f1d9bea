package palio.connectors;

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

/**
 * Provides access to MySQL database through JDBC interface.
 *
 */
public class MySQLConnector extends SQLPalioConnector {

    /**
     * Palio to JDBC driver bridge
     */
    private static Driver connDriver = null;

    static {
        // The driver is loaded once per class. If the class is missing, connDriver stays null and
        // this connector accepts no URL.
        try {
            connDriver = (Driver)Class.forName("com.mysql.jdbc.Driver").newInstance();
            Logger.info("Loaded MySQL Driver.");
        } catch (ClassNotFoundException e) {
            Logger.info("No MySQL Driver.");
        } catch (Exception e) {
            Logger.error("MySQL Driver loading error: " + palio.modules.Error.stackTraceToString(e));
        }
    }

    /**
     * Verifies URL if it is acceptable for JDBC driver
     *
     * @param URL database URL
     */
    public static final boolean acceptsURL(String URL) throws PalioException {
        try {
            // With no driver, every URL is rejected instead of raising an error.
            return (connDriver != null &&
                    connDriver.acceptsURL(URL));
        } catch (SQLException e) {
            throw new PalioException(e);
        }
    }

    /**
     * Creates connector for the given database URL.
     *
     * @param url        database source name
     * @param properties configuration properties
     */
    public MySQLConnector(String url, Properties properties) {

        super(url, properties, null);
        this.driver = connDriver;
    }

    /**
     * Get MySQL connector type.
     *
     * @return MySQL connector type
     */
    public int getType() {
        return SQLConnectable.MYSQL;
    }

    /**
     * Reload data from database resulset to common object.
     *
     * @param rSet   resultset to get data from
     * @param column current column in resultset
     * @return data object
     */
    protected Object resolveDataValue(ResultSet rSet, int column) throws SQLException {
        ResultSetMetaData metaData = rSet.getMetaData();
        int dataType = metaData.getColumnType(column);
        int scale = metaData.getScale(column);
        int precision = metaData.getPrecision(column);

        Timestamp date;
        switch (dataType) {
            case Types.BINARY:
                return rSet.getBytes(column);
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
                // Integral values with up to 18 digits always fit in a long. Any wider or scaled
                // value is returned as a BigDecimal, rounded half-even to the column scale.
                if ((scale <= 0) && (precision <= 18)) {
                    long val = rSet.getLong(column);
                    // getLong returns 0 for NULL, so wasNull() is what yields null.
                    return rSet.wasNull() ? null : new Long(val);
                } else {
                    BigDecimal val = rSet.getBigDecimal(column);
                    return (val != null) ? val.setScale(scale, BigDecimal.ROUND_HALF_EVEN) : null;
                }
            case Types.BLOB: {
                Blob blob = rSet.getBlob(column);
                // The whole LOB is read into memory. JDBC LOB positions start at 1.
                return (blob != null) ? blob.getBytes(1, (int)blob.length()) : null;
            }
            case Types.CLOB: {
                Clob clob = rSet.getClob(column);
                return (clob != null) ? clob.getSubString(1, (int)clob.length()) : null;
            }
            case Types.DATE:      //91
                date = rSet.getTimestamp(column);
                return (date != null) ? new Date(date.getTime()) : null;

            case Types.TIME:      //92
                date = rSet.getTimestamp(column);
                return (date != null) ? new Date(date.getTime()) : null;

            case Types.TIMESTAMP: //93
                date = rSet.getTimestamp(column);
                return (date != null) ? new Date(date.getTime()) : null;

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
    protected int resolveJavaType(Class javaClass, boolean function) throws SQLException {

        // Null, String and Clob values are all bound as CHAR.
        if (javaClass == null) {
            return Types.CHAR;
        }

        if (javaClass == String.class) {
            return Types.CHAR;
        }
        if (javaClass == java.sql.Timestamp.class) {
            return Types.TIMESTAMP;
        }
        if (javaClass == Long.class) {
            return Types.NUMERIC;
        }
        if (javaClass == BigDecimal.class) {
            return Types.NUMERIC;
        }
        if (javaClass == Clob.class) {
            return Types.CHAR;
        }
        if (javaClass == Blob.class) {
            return Types.BLOB;
        }
        if (javaClass == byte[].class) {
            return Types.BLOB;
        }
        return Types.OTHER;
    }

    protected void writeBlob(Blob blob, byte[] body) throws Exception {
        blob.setBytes(1, body);
    }

    protected void writeBlob(Blob blob, Object body) throws Exception {
        // The object is written with Java serialization from the first byte of the blob. The
        // stream is closed even if writing fails.
        ObjectOutputStream out = new ObjectOutputStream(blob.setBinaryStream(1));
        try {
            out.writeObject(body);
        } finally {
            out.close();
        }
    }

    protected void writeClob(Clob clob, String body) throws Exception {
        clob.setString(1, body);
    }

    /**
     * Retreives next free ID of the table named by the sequence.
     *
     * @param sequenceName name of sequence
     * @return next free ID, 1 for an empty table, null if the name is null
     * @throws PalioException
     */
    public Long getSequence(String sequenceName) throws PalioException {
        // Nothing is stored. The value is computed from the table's current maximum on every call,
        // so max(ID) 41 gives 42, and an empty table falls back to LONG_ONE.
        if (sequenceName == null) return null;
        // Only the uppercase "_S" suffix is removed here.
        if (sequenceName.endsWith("_S")) {
            sequenceName = sequenceName.substring(0, sequenceName.length() - 2);
        }
        Long id = (Long)(readLine("select max(ID)+1 from " + sequenceName)[0]);
        if (id != null) {
            return id;
        } else {
            return LONG_ONE;
        }
    }

    public boolean needWriteLob() throws PalioException {
        return false;
    }
}
