/*
 * Covers how connectors are built and used for SQL. Three connectors answer $sql.readLine from one
 * page: "generic", "link" and the default "data". A JTDS connector fails on connect.
 * Connector.getConnector maps an Oracle URL to OracleConnector, refuses a DB2 URL and wraps a
 * missing driver class in a PalioException.
 */
package palio.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

import palio.PalioException;
import palio.test.ServerTestSupport;
import palio.test.ServerTestSupport.Response;

/**
 * GenericSQLConnector (class + driver), LinkConnector (explicit and the default "data"), JTDSConnector with no server,
 * and Connector.getConnector choosing by URL or refusing it (no DB2, MSSQL or Sybase driver here).
 */
public class SQLConnectorsTest {

	@Test
	public void genericAndLinkConnectorsAnswerSqlRead() throws Exception {
		ServerTestSupport.start();
		// Each of the three reads goes through a different connector. The first echoes back this
		// page's own CODE, so its result is known in advance.
		long page = ServerTestSupport.addPage("generic_sql", 1, "$get($sql.readLine(\"generic\", \"select CODE from P_PAGES where CODE=?\", [\"generic_sql\"]), 0)"
				+ "|$get($sql.readLine(\"link\", \"select current_database()\"), 0)"
				+ "|$get($sql.readLine(\"data\", \"select count(*) from P_CONFIG where NAME='VERSION'\"), 0)", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		// The expected database name is whatever follows the last "/" of the JDBC URL. For
		// example, ".../palio_test" gives "palio_test".
		String database = ServerTestSupport.jdbcUrl().substring(ServerTestSupport.jdbcUrl().lastIndexOf('/') + 1);
		// The "data" query counts the VERSION rows in P_CONFIG, and exactly one is expected.
		assertEquals(response.toString(), "generic_sql|" + database + "|1", response.body.trim());
	}

	@Test
	public void jtdsWithoutServerIsRefused() throws Exception {
		ServerTestSupport.start();
		// The "mssql" connector fails on connect, and both the connector name and the refused
		// connection appear in the body.
		long page = ServerTestSupport.addPage("jtds_refused", 1, "$sql.read(\"mssql\", \"select 1\")", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		assertTrue(response.body, response.body.contains("Connector mssql") && response.body.contains("Connection refused"));
	}

	@Test
	public void badUrlOrDriverIsRefused() throws Exception {
		// The "jdbc:oracle:" prefix is enough to pick OracleConnector.
		assertEquals(OracleConnector.class, Connector.getConnector(null, "oracle", "jdbc:oracle:thin:@//127.0.0.1:1/db", new Properties(), 0, false, false, false).getClass());
		try {
			// No driver accepts the DB2 URL, so getConnector throws a PalioException with the
			// message checked below.
			Connector.getConnector(null, "bad", "jdbc:db2://127.0.0.1:1/db", new Properties(), 0, false, false, false);
			fail();
		} catch (PalioException e) {
			assertEquals("No Driver can service this URL: jdbc:db2://127.0.0.1:1/db", e.getMessage());
		}
		Properties properties = new Properties();
		properties.setProperty("driver", "no.such.Driver");
		try {
			// Passing GenericSQLConnector explicitly makes the "driver" property apply. The
			// missing class's message is found two causes deep.
			Connector.getConnector(GenericSQLConnector.class, "bad", "jdbc:nosuch:db", properties, 0, false, false, false);
			fail();
		} catch (PalioException e) {
			assertTrue(e.getCause().getCause().getMessage(), e.getCause().getCause().getMessage().startsWith("no.such.Driver driver class not found."));
		}
	}
}
