/*
 * Connects the Palio layer to Oracle through the Oracle JDBC driver, which a static block loads
 * once and all instances share. NUMBER columns are returned as Long or BigDecimal depending on
 * scale and a configuration flag. Java parameter classes map to JDBC types that depend on the
 * driver's major version. With a driver of major version 1 or lower, needWriteLob asks for
 * explicit LOB writes. Those writes stream into the LOB through wrappers that count what passes
 * through and, on close, shrink the LOB to that length with dbms_lob.trim; IDs come from database
 * sequences via nextval.
 */
package palio.connectors;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import palio.Logger;
import palio.PalioException;
import palio.config.ConfigurationUtils;
import palio.connectors.schema.generators.OracleSQLGenerator;

/**
 * Provides access to Oracle database through JDBC interface.
 *
 */
class OracleConnector extends SQLPalioConnector {

    /**
     * Palio to JDBC drivers bridge
     */
    private static Driver connDriver = null;

    /**
     * JDBC drivers loading into Palio server.
     */
    static {
        // A missing driver class only logs a message and leaves connDriver null, so acceptsURL
        // then returns false instead of failing.
        try {
            connDriver = (Driver)Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
            Logger.info("Loaded ORACLE Driver.");
        } catch (ClassNotFoundException e) {
            Logger.info("No ORACLE Driver.");
        } catch (Exception e) {
            Logger.error("ORACLE Driver loading error: " + palio.modules.Error.stackTraceToString(e));
        }
    }

    /**
     * Verifies URL if it is acceptable for JDBC driver
     *
     * @param URL database URL
     */
    public static final boolean acceptsURL(String URL) throws PalioException {
        try {
            return (connDriver != null && connDriver.acceptsURL(URL));
        } catch (SQLException e) {
            throw new PalioException(e);
        }
    }

    private boolean forceLongForUnsetNumberPrecision;
    /**
     * True unless the UnscaledAsLong property parses as true; it decides whether NUMBER columns
     * reported with scale -127 come back as BigDecimal or Long.
     */
    private final boolean unscaledAsBigDecimal;
    
    
    /**
     * Creates connector for the given database URL.
     *
     * @param url        database source name
     * @param properties configuration properties
     */
    public OracleConnector(String url, Properties properties) {

        // Data and index tablespace names are read from the properties and passed to the schema
        // generator; a property that is absent gives null.
        super(url, properties, new OracleSQLGenerator(
                        properties.getProperty("DataTablespace"),
                        properties.getProperty("IndexTablespace")
                ));

        this.driver = connDriver;
        // refreshSQL is set to a select of the database date from dual, which reads no application
        // table.
        refreshSQL  = "select sysdate from dual";
        this.unscaledAsBigDecimal = !ConfigurationUtils.parseBoolean(properties.getProperty("UnscaledAsLong"));
    }

    /**
     * Get Oracle connector type.
     *
     * @return Oracle connector type
     */
    public int getType(){
        return SQLConnectable.ORACLE;
    }

    /**
     * Set statement size
     * @see oracle.jdbc.OracleConnection
     */
    protected void newConnectionInit(Connection connection) throws SQLException {
        // A cache size above -1 is applied to each new connection; -1 leaves the connection's
        // statement cache setting untouched.
        if (preparedStatementCacheSize > - 1){
            ((OracleConnection)connection).setStatementCacheSize(preparedStatementCacheSize);
        }
        ((OracleConnection)connection).getStatementCacheSize();
    }

    /**
     * Reload data from database resulset to common object.
     * @param rSet resultset to get data from
     * @param column current column in resultset
     * @return data object
     */
    final protected Object resolveDataValue(ResultSet rSet, int column)
        throws SQLException{
        ResultSetMetaData metaData = rSet.getMetaData();
        int dataType=metaData.getColumnType(column);
        int scale=metaData.getScale(column);
        
        Timestamp date;
        switch(dataType){
        case Types.NUMERIC:{
            // Scale 0 or below gives a Long, except scale -127 while unscaledAsBigDecimal is set,
            // which gives a BigDecimal. For example, scale 0 gives a Long, scale 2 gives a
            // BigDecimal of scale 2, and scale -127 with the default setting gives the BigDecimal
            // as read.
            if ((scale<=0) && ((scale!=-127) || (!unscaledAsBigDecimal))){
                long val=rSet.getLong(column);
                return rSet.wasNull() ? null : new Long(val);
            }else{
                BigDecimal val = rSet.getBigDecimal(column);
                if(val!=null){
                    // Values with scale -127 are returned unchanged rather than rounded to that
                    // scale.
                    return (scale == -127) ? val : val.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
                }else{
                    return null;
                }
            }
        }
        case Types.BLOB: {
            // LOB columns are copied whole into a byte array or a String, reading from position 1
            // because JDBC LOB positions start at 1.
            Blob blob = rSet.getBlob(column);
            return (blob != null) ? blob.getBytes(1,(int)blob.length()) : null;
        }
        case Types.CLOB: {
            Clob clob = rSet.getClob(column);
            return (clob != null) ? clob.getSubString(1,(int)clob.length()) : null;
        }
        case Types.DATE:      //91
            // All three date kinds are read as Timestamp and returned as java.util.Date with the
            // same millisecond value.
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

    final protected int resolveJavaType(Class javaClass, boolean function) throws SQLException {
        // With a driver of major version above 1, function parameters always bind as CHAR and a
        // null class binds as NULL; older drivers use CHAR for a null class too.
        if (driver.getMajorVersion() > 1 && function)
            return	Types.CHAR;
        if (javaClass == null) {
            if (driver.getMajorVersion() > 1){
                return  Types.NULL;
            }else{
                return Types.CHAR;
            }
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
            return Types.CLOB;
        }
        if (javaClass == Blob.class) {
            return Types.BLOB;
        }
        if (javaClass == byte[].class){
            return Types.VARBINARY;
        }
        if (javaClass == Boolean.class) {
            return Types.BOOLEAN;
        }
        return Types.OTHER;
    }
    
    public boolean needWriteLob(){
    	// Only a driver of major version 1 or lower asks for the separate LOB write step.
    	if (driver.getMajorVersion() > 1){
            return false;
        }else{
            return true;
        }
    }

    protected void writeClob(Clob clob, String body) throws SQLException, IOException{
    	// The cast to oracle.sql.CLOB supplies the character stream. The buffer sits above the
    	// trimming writer, so closing the buffer first flushes every char through it before the
    	// trim runs; a LOB that held 100 chars and is given 40 ends at 40.
    	Writer out = new BufferedWriter(
            trimmingWriter(clob, ((CLOB)clob).getCharacterOutputStream())
        );
        try{
            out.write(body);
            out.flush();	
        }finally{
            out.close();
        }
    }

    protected void writeBlob(Blob blob, byte[] body) throws SQLException, IOException {
        // Uses the same layering for bytes, so the BLOB ends at exactly the number of bytes
        // written.
        OutputStream out = new BufferedOutputStream(
            trimmingOutputStream(blob, ((BLOB)blob).getBinaryOutputStream())
        );
        try{
            out.write(body);
            out.flush();
        }finally{
            out.close();
        }	
    }

    protected void writeBlob(Blob blob, Object body) throws SQLException, IOException {
        // The object is written with Java serialization, so the LOB is trimmed to the length of
        // the serialized form.
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
            trimmingOutputStream(blob, ((BLOB)blob).getBinaryOutputStream())
        ));
        try{
            out.writeObject(body);
            out.flush();
        }finally{
            out.close();
        }	
    }

    /**
     * Retreives value of sequence.
     *
     * @param  sequenceName name of sequence
     * @return next value of sequence
     * @throws PalioException
     */
    public Long getSequence(String sequenceName) throws PalioException {
        // The sequence name is placed into the SQL text, and the single nextval column is read as
        // a Long; each call advances the database sequence.
        final Object[] outType = {"Long"};
        return (Long)readLine("select "+sequenceName+".nextval from dual",
            null, outType)[0];
    }
    
    private static CallableStatement getTrimStatement(Connection connection)
        throws SQLException {
        // Calls dbms_lob.trim with the LOB as the first argument and the new length as the second.
        return connection.prepareCall("BEGIN dbms_lob.trim(:p_lob, :p_length); END;");
    }
    
    private static void trim(Object lob, long totalLen) throws IOException{
        CallableStatement trimStatement = null;
        try{
            // Runs the trim on the connection the LOB itself belongs to, taken from the CLOB or
            // BLOB object. Any SQLException becomes an IOException carrying only its message, and
            // the statement is closed even on failure, ignoring errors from close.
            final Connection connection = lob instanceof CLOB
                ? ((CLOB)lob).getJavaSqlConnection()
                : ((BLOB)lob).getJavaSqlConnection();
        
            trimStatement = getTrimStatement(connection);
            trimStatement.setObject(1, lob);
            trimStatement.setLong(2, totalLen);
            trimStatement.executeUpdate();
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage());
        } finally {
            if (trimStatement != null) {
                try { 
                    trimStatement.close(); 
                } catch (SQLException ignore) {}
            }
        }
    }
    
    static OutputStream trimmingOutputStream(final Object lob, final OutputStream out){
        return new OutputStream(){
            long totalLen = 0;

            public void close() throws IOException { 
                // The underlying stream is closed before trimming so all bytes have reached the
                // LOB and totalLen matches the final length.
                out.close();
                trim(lob, totalLen);
            }
 
            public void flush() throws IOException { out.flush(); }
            
            public void write(int b) throws IOException { 
                out.write(b); // NOTE: argument "b" is cut!!!
                // Each single-byte write adds one to the count.
                totalLen++; 
            }
            
            public void write(byte buf[], int off, int len) throws IOException {
                out.write(buf, off, len);
                // The count grows by len, the number of bytes actually passed on, not by the size
                // of the buffer.
                totalLen += len;
            }
        };
    }
    
    static Writer trimmingWriter(final Object lob, final Writer out){
        return new Writer(){
            long totalLen = 0;

            public void close() throws IOException { 
                // As with the byte stream, closing first and trimming afterward keeps the LOB
                // length equal to the chars counted.
                out.close();
                trim(lob, totalLen);
            }
            
            public void flush() throws IOException { out.flush(); }
            
            public void write(char cbuf[], int off, int len) throws IOException {
                out.write(cbuf, off, len);
                totalLen += len;
            }
        };
    }
}
