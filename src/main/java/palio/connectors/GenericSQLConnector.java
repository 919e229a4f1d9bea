/*
 * Opens a database through a JDBC driver whose class name comes from the "driver" property, and
 * converts values between SQL column types and Java objects. When reading, it turns numeric
 * columns into BigDecimal or Long and loads CLOB and BLOB contents into a String or byte array.
 * When writing, it maps Java classes to SQL type codes and fills LOBs in place.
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
import java.util.Properties;

import palio.PalioException;

class GenericSQLConnector extends SQLConnector {

    public GenericSQLConnector(String url, Properties properties) throws PalioException {
        super(url, properties);
        try {
            // The driver is created by reflection, so any failure (unknown class, missing
            // property, no usable no-arg constructor) ends up as a PalioException that names the
            // configured value.
            driver = (Driver) Class.forName(properties.getProperty("driver")).newInstance();
        } catch (Exception e) {
            throw new PalioException(properties.getProperty("driver") + " driver class not found.", e);
        }
    }

    public int getType() {
        return SQLConnectable.GENERIC;
    }

    protected final Object resolveDataValue(ResultSet rSet, int column) throws SQLException {
        ResultSetMetaData metaData = rSet.getMetaData();
        final int dataType = metaData.getColumnType(column);
        final int scale = metaData.getScale(column);
        switch (dataType) {
            case Types.NUMERIC:
                // With a scale above zero the value keeps its decimals, e.g. scale 2 turns 3.14159
                // into 3.14 using half-even rounding. Otherwise it is read as a long, and wasNull
                // tells SQL NULL apart from 0.
                if (scale > 0) {
                    BigDecimal val = rSet.getBigDecimal(column);
                    return val != null ? val.setScale(scale, BigDecimal.ROUND_HALF_EVEN) : null;
                } else {
                    long val = rSet.getLong(column);
                    if (rSet.wasNull()) return null;
                    return new Long(val);
                }
            case Types.CLOB:
                Clob clob = rSet.getClob(column);
                // The whole LOB is read at once from position 1, the first position in JDBC, with
                // its length narrowed to int.
                return clob != null ? clob.getSubString(1, (int) clob.length()) : null;
            case Types.BLOB:
                Blob blob = rSet.getBlob(column);
                return blob != null ? blob.getBytes(1, (int) blob.length()) : null;
            default:
                return rSet.getObject(column);
        }
    }

    protected final int resolveJavaType(Class javaClass, boolean function) throws SQLException {
        if (javaClass == String.class) {
            // Long and BigDecimal both map to NUMERIC, and any class not listed maps to OTHER.
            return Types.CHAR;
        } else if (javaClass == Timestamp.class) {
            return Types.TIMESTAMP;
        } else if (javaClass == Long.class) {
            return Types.NUMERIC;
        } else if (javaClass == BigDecimal.class) {
            return Types.NUMERIC;
        } else if (javaClass == Clob.class) {
            return Types.CLOB;
        } else if (javaClass == Blob.class) {
            return Types.BLOB;
        } else if (javaClass == byte[].class) {
            return Types.VARBINARY;
        } else {
            return Types.OTHER;
        }

    }

    public boolean needWriteLob() {
        return false;
    }

    protected void writeClob(Clob clob, String body) throws SQLException {
        clob.setString(1, body);
    }

    protected void writeBlob(Blob blob, byte[] body) throws SQLException {
        blob.setBytes(1, body);
    }

    protected void writeBlob(Blob blob, Object body) throws SQLException, IOException {
        // The object is written with Java serialization into the blob stream from position 1.
        // Closing the stream in finally flushes the bytes even if writeObject fails.
        ObjectOutputStream out = new ObjectOutputStream(blob.setBinaryStream(1));
        try {
            out.writeObject(body);
        } finally {
            out.close();
        }
    }

    public Long getSequence(String sequenceName) throws PalioException {
        throw getLogConfiguration().createException(new Exception("Method not implemented"));
    }
}
