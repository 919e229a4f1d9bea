package palio.connectors;

import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;

/**
 * MSSQL 2000 Connector.
 * Uses the Microsoft JDBC driver if it can be loaded.
 */
public class MSSQL2kConnector extends MSSQLConnector {

  private static Driver connDriver;

  /**
	 * Loads the JDBC driver if it is available
	 */
	static {
		try {
			connDriver = (Driver) Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver").newInstance();
			Logger.info("Loaded MSSQL 2000 Driver.");
		} catch (ClassNotFoundException e) {
			Logger.info("No MSSQL 2000 Driver.");
		} catch (Exception e) {
			Logger.error("MSSQL 2000 Driver loading error: " + palio.modules.Error.stackTraceToString(e));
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
   * Creates connector ojbect and select the column labeling option
   * if not provided in the configuration file.
	 *
   * @param url connection URL specified in the configuration file
   * @param properties options (currently none)
   */
  public MSSQL2kConnector(String url, Properties properties) {
		super(url, properties);

    if (columnLabelingOverride == Chars.none)
			columnLabelingOverride = Chars.upper;

    driver = connDriver;
  }

}
