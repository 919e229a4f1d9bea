/*
 * Connects the pool to PostgreSQL through a JDBC driver loaded once for the class, and maps
 * between PostgreSQL column types and Java types for the SQL layer. After the base init it reads
 * the server version with SELECT version() and picks a schema generator: the current one for 8.0
 * or later, the deprecated one for an empty version string or one below 8.0. Values read from
 * result sets become Long, BigDecimal, java.util.Date, byte arrays, strings or the driver's own
 * objects, chosen by column type.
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
import palio.Utils;
import palio.connectors.schema.generators.DeprecatedPostgreSQLGenerator;
import palio.connectors.schema.generators.PostgreSQLGenerator;

import pl.com.torn.evvotix.util.VersionUtils;

/**
 * Konektor PostgreSQL
 */
public class PostgreSQLConnector extends SQLPalioConnector {

	/**
	 * Shared by all instances; stays null when the driver class is absent, which makes acceptsURL
	 * return false.
	 */
	private static Driver connDriver;
	/**
	 * Stays null if reading the version failed.
	 */
	private String dbVersion = null;

	static {
		try {
			connDriver = (Driver)Class.forName("org.postgresql.Driver").newInstance();
			Logger.info("Loaded PostgreSQL Driver.");
		} catch (ClassNotFoundException e) {
			Logger.info("No PostgreSQL Driver.");
		} catch (Exception e) {
			Logger.error("PostgreSQL Driver loading error: " + palio.modules.Error.stackTraceToString(e));
		}
	}

	public static final boolean acceptsURL(String URL) throws PalioException {
		try {
			return connDriver != null && connDriver.acceptsURL(URL);
		} catch (SQLException e) {
	        throw new PalioException(e);
		}
	}

	public PostgreSQLConnector(String url, Properties properties){
		// Starts with the current generator; init may replace it once the version is known.
		super(url, properties, new PostgreSQLGenerator());
		driver = connDriver;
		enableScroll = false;
	}

	public void init() throws PalioException {
		super.init();
		boolean newGenerator = true;
		// If the version query throws, newGenerator stays true and dbVersion stays null.
		try{
			String version = (String)readLine("SELECT version()")[0];
			log("PostgreSQL reading version: " + version);
			if(Utils.isFilled(version)){
				// version is the word after the first space
				int firstSpace = version.indexOf(' ');
				// E.g. "PostgreSQL 9.6.3 on ..." gives "9.6.3", which compares as at least 8.0, so
				// the current generator is chosen; with no second space the rest of the string is
				// taken.
				if (firstSpace > 0) {
					int lastSpace = version.indexOf(' ',firstSpace+1);
					dbVersion = version.substring(firstSpace+1, lastSpace > 0 ? lastSpace : version.length());
				} else
					dbVersion = version;
				newGenerator = VersionUtils.compareVersionsWithoutCommas(dbVersion, "8.0") >= 0;
			}else{
				dbVersion = "0.0.0";
				newGenerator = false;
			}
		}catch(Throwable e){
			logError("Cannot read database version", e);
		}
		log("PostgreSQL version: " + dbVersion);
		setGenerator(newGenerator ? new PostgreSQLGenerator() : new DeprecatedPostgreSQLGenerator(instance));
	}

	public int getType(){
		return SQLConnectable.POSTGRESQL;
	}

	protected final Object resolveDataValue(ResultSet rSet, int column) throws SQLException {
		ResultSetMetaData metaData = rSet.getMetaData();
		int dataType = metaData.getColumnType(column);
		int scale = metaData.getScale(column);
		Timestamp date;
		switch(dataType){
			case Types.NUMERIC: {
				// Scale above zero gives a BigDecimal rounded half-even to that scale, e.g. 3.5 in
				// NUMERIC(10,2) becomes 3.50; otherwise a long, with wasNull turning the 0 that
				// getLong returns for SQL NULL into null.
				if (scale > 0) {
					BigDecimal val = rSet.getBigDecimal(column);
					return val == null ? null : val.setScale(scale,BigDecimal.ROUND_HALF_EVEN);
				} else {
					long val = rSet.getLong(column);
					return rSet.wasNull() ? null : val;
				}
			}
			// TIMESTAMP, TIME and DATE are all read through getTimestamp and returned as
			// java.util.Date with the same milliseconds.
			case Types.TIMESTAMP:
				date = rSet.getTimestamp(column);
				return date != null ? new Date(date.getTime()) : null;
			case Types.TIME:
				date = rSet.getTimestamp(column);
				return date != null ? new Date(date.getTime()) : null;
			case Types.DATE:
				date = rSet.getTimestamp(column);
				return date != null ? new Date(date.getTime()) : null;
			case Types.BLOB:
				Blob blob = rSet.getBlob(column);
				// The whole LOB is read from position 1, with its length narrowed to int.
				return blob == null ? null : blob.getBytes(1,(int)blob.length());
			case Types.CLOB:
				Clob clob = rSet.getClob(column);
				return clob == null ? null : clob.getSubString(1,(int)clob.length());
			case Types.BINARY:
				return rSet.getBytes(column);
			default:
				return rSet.getObject(column);
		}
	}

	protected final int resolveJavaType(Class javaClass, boolean function){
		// Long and BigDecimal both map to NUMERIC; classes not listed map to OTHER.
		if (javaClass == null)
			return Types.NULL;
		if (javaClass == String.class) {
			return Types.CHAR;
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
			return Types.BINARY;
		}
		return Types.OTHER;
	}

	public boolean needWriteLob(){
		return false;
	}

	protected void writeClob(Clob clob, String body) throws SQLException{
		clob.setString(1,body);
	}

	protected void writeBlob(Blob blob, byte[] body) throws SQLException{
		blob.setBytes(1,body);
	}

	protected void writeBlob(Blob blob, Object body)  throws SQLException, IOException{
		// Writes the object with Java serialization into the blob from position 1; the stream is
		// closed even when writing fails.
		ObjectOutputStream out = new ObjectOutputStream(blob.setBinaryStream(1));
		try {
			out.writeObject(body);
		} finally {
			out.close();
		}
	}

	public Long getSequence(String sequenceName) throws PalioException {
		// quotes doubled so the name stays inside the SQL literal
		return (Long) readLine("select nextval('"+String.valueOf(sequenceName).replace("'", "''")+"')")[0];
	}

	public boolean isPostgresVersionHigherOrEqual91() {
		// An unknown version counts as 9.1 or newer.
		if ( dbVersion != null ){
			return VersionUtils.compareVersionsWithoutCommas(dbVersion, "9.1") >= 0;
		}
		return true;
	}
}
