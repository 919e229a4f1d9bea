/*
 * Adapts the generic SQL connector to DB2. A static initializer loads the IBM JCC driver once by
 * reflection. The constructor configures DB2-specific keep-alive and session SQL and a schema
 * generator from connection properties. The protected hooks translate JDBC column values and Java
 * types in both directions and write LOB contents, and sequence values are fetched with DB2's next
 * value syntax against SYSIBM.SYSDUMMY1.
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
import palio.config.ConfigurationUtils;
import palio.connectors.schema.generators.DB2SQLGenerator;

public class DB2SQLConnector extends SQLPalioConnector {
	

	public static boolean acceptsURL(String url) throws PalioException {
        try {
            // Returns false rather than failing when the driver class was not found and connDriver
            // stayed null.
            return connDriver != null && connDriver.acceptsURL(url);
        } catch (SQLException e) {
            throw new PalioException(e);
        }
    }

	/**
	 * Shared by every instance; set once in the static block and left null if the driver class is
	 * absent.
	 */
	private static Driver connDriver;
	
	static {
		try {
			connDriver = (Driver)Class.forName("com.ibm.db2.jcc.DB2Driver").newInstance();
        	Logger.info("Loaded DB2SQL Driver.");
		} catch (ClassNotFoundException e) {
        	Logger.info("No DB2SQL Driver.");
		} catch (Exception e) {
        	Logger.error("DB2SQL Driver loading error: " + palio.modules.Error.stackTraceToString(e));
		}
	}
	
    public DB2SQLConnector(String url, Properties properties) {
    	// The superclass receives no driver; the shared one is assigned on the next line.
    	super(url, properties, null);
    	driver = connDriver;
    	enableScroll = false;
    	refreshSQL = "select current timestamp from SYSIBM.SYSDUMMY1";
        // This branch must run before setGenerator, because the utf8DB value it may set is passed
        // to the generator.
        if (ConfigurationUtils.parseBoolean(properties.getProperty("DB2-ZOS"))) {
        	initSQL = "SET CURRENT RULES = 'STD'";
        	utf8DB = true;
        }
    	setGenerator(new DB2SQLGenerator(ConfigurationUtils.parseBoolean(properties.getProperty("DB2TabLenExt")), utf8DB));
	}
	
	public int getType() {
		return SQLConnectable.DB2;
	}

	protected final Object resolveDataValue(ResultSet rSet, int i) throws SQLException {
		Object data = null;
        ResultSetMetaData meta = rSet.getMetaData();
        int type  = meta.getColumnType(i);
        int scale  = meta.getScale(i);
        int precision  = meta.getPrecision(i);
        long num;
        Timestamp date;
        BigDecimal number;
		switch (type) {
			case Types.BINARY : data = rSet.getBytes(i); break;
			case Types.NUMERIC :
			case Types.DECIMAL :
			case Types.INTEGER :
        		// Columns with no fractional digits and at most 18 digits fit in a long, so
        		// DECIMAL(10,0) yields a Long while DECIMAL(10,2) or DECIMAL(31,0) go through
        		// BigDecimal.
        		if ((scale <= 0) && (precision <= 18)) {
        			num = rSet.getLong(i);
        			// getLong returns 0 for SQL NULL, so wasNull tells a real zero from a missing
        			// value.
        			data = rSet.wasNull() ? null : num;
        		} else {
        			number = rSet.getBigDecimal(i);
        			// Rescales to the column's declared scale with half-even rounding, so values
        			// come back with a fixed number of decimals.
        			data = number != null ? number.setScale(scale, BigDecimal.ROUND_HALF_EVEN) : null;
        		}
            	break;
			// DATE, TIME and TIMESTAMP are all read as a Timestamp and become a java.util.Date
			// holding the same millisecond time.
			case Types.DATE : // 91
				date = rSet.getTimestamp(i);
				data = date != null ? new Date(date.getTime()) : null;
				break;
			case Types.TIME : // 92 
				date = rSet.getTimestamp(i); 
				data = date != null ? new Date(date.getTime()) : null;
                break;
			case Types.TIMESTAMP : 
				date = rSet.getTimestamp(i);
				data = date != null ? new Date(date.getTime()) : null;
				break;
			case Types.BLOB : 
				Blob blob = rSet.getBlob(i);
				// LOB positions are 1-based, so the whole value is read from position 1 for its
				// full length.
				data = blob != null ? blob.getBytes(1, (int)blob.length()) : null;
				break;
			case Types.CLOB :
				Clob cl = rSet.getClob(i);
            	data = cl != null ? cl.getSubString(1, (int)cl.length()) : null;
				break;
			default : data = rSet.getObject(i);
		}
		return data;
	}
	
	protected final int resolveJavaType(Class javaType, boolean primary) {
		if (javaType == null) {
			return Types.CHAR;
		}
		if (javaType == String.class) {
			return Types.CHAR;
		}
		if (javaType == Timestamp.class) {
			return Types.TIMESTAMP;
		}
		// Both Long and BigDecimal map to INTEGER, just as String and null both map to CHAR.
		if (javaType == Long.class) {
			return Types.INTEGER;
		}
		if (javaType == BigDecimal.class) {
			return Types.INTEGER;
		}
		if (javaType == Clob.class) {
			return Types.CLOB;
		}
		if (javaType == Blob.class) {
			return Types.BLOB;
		}
		if (javaType == byte[].class) {
			return Types.BINARY;
		}
		return Types.OTHER;  //object , user type
	}
	
	public boolean needWriteLob() {
		return false;
	}
	
	protected void writeClob(Clob lob, String data) throws SQLException {
		lob.setString(1, data);
	}
	
	protected void writeBlob(Blob lob, byte[] data) throws SQLException {
		lob.setBytes(1, data);
	}
	
	protected void writeBlob(Blob lob, Object data) throws SQLException, IOException {
		// Serializes the object into the BLOB's stream starting at position 1; the finally block
		// closes the stream even when serialization fails.
		ObjectOutputStream out = new ObjectOutputStream(lob.setBinaryStream(1));
		try {
			out.writeObject(data);
		} finally {
			out.close();
		}
	}
	
	public Long getSequence(String name) throws PalioException {
		// Takes the first column of the returned row and casts it to Long.
		return (Long) readLine("select next value for " + name + " from SYSIBM.SYSDUMMY1")[0];
	}
	
}
