package palio.connectors;

import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;

/**
 * MSSQL Connector using the jTDS JDBC driver.
 */
public class JTDSConnector extends MSSQLConnector {

    private static Driver connDriver;

    static {
        try {
            connDriver = (Driver) Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            Logger.info("Loaded jTDS Driver.");
        } catch (ClassNotFoundException e) {
            Logger.info("No jTDS Driver.");
        } catch (Exception e) {
            Logger.error("jTDS Driver loading error: " + palio.modules.Error.stackTraceToString(e));
        }
    }

    public static final boolean acceptsURL(String URL) throws PalioException {
        try {
            return connDriver != null && connDriver.acceptsURL(URL);
        } catch (SQLException e) {
            throw new PalioException(e);
        }
    }

    /**
     * Creates connector object and selects the column labeling option
     * if not provided in the configuration file.
     *
     * @param url connection URL specified in the configuration file
     * @param properties options
     */
    public JTDSConnector(String url, Properties properties) {
        super(url, properties);

        if (columnLabelingOverride == Chars.none)
            columnLabelingOverride = Chars.upper;

        driver = connDriver;
    }

    @Override
    public int getType() {
        return SQLConnectable.JTDS;
    }
}
