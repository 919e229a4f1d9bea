package palio.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.PalioServer;
import palio.Utils;
import palio.test.ServerTestSupport;
import palio.test.ServerTestSupport.Response;

/**
 * MySQLConnector on the MariaDB of this machine: as the palio connector of the instance "mariadb"
 * (instances/mariadb.xml, whose initSQL makes the P_* tables: MySQL has no schema generator) and as the
 * data connector "mysql" of the test instance; a wrong password is refused with the driver's error. The database
 * palio_test_mariadb is kept between runs (rows are replaced), so runs that do not include this test leave nothing behind.
 */
public class MySQLConnectorTest {

	private static Instance mariadb;

	@BeforeClass
	public static void schema() throws Exception {
		ServerTestSupport.start();
		mariadb = PalioServer.getInstance("mariadb");
		// Polls every 100 ms for up to 300 rounds (about 30 s). The instance may not be registered
		// yet, so getInstance can return null until it is.
		for (int i = 0; i < 300 && (mariadb == null || !mariadb.isStateMinimumAt(InstanceLifeCycleState.RUNNING)); i++) {
			Thread.sleep(100);
			mariadb = PalioServer.getInstance("mariadb");
		}
		assertTrue("instance mariadb runs", mariadb != null && mariadb.isStateMinimumAt(InstanceLifeCycleState.RUNNING));
		// "replace into" keeps setup rerunnable on the kept database: rows with the same key are
		// overwritten, not duplicated.
		mysql("create table if not exists NOTES (ID bigint primary key, TEXT varchar(100))",
				"replace into NOTES values (1, 'from MariaDB')",
				"replace into P_OBJECTS (ID, CODE, NAME, TAG, TYPE_ID, CREATED, LAST_UPDATED) values (1, 'my_body', 'my',"
						+ " '$get($sql.readLine(\"select concat(TEXT, '' '', version()) from NOTES where ID=1\"), 0)', 1, now(), now())",
				"replace into P_PAGES (ID, CODE, NAME, P_OBJECT_ID_BODY, IS_PROTECTED, CREATED, LAST_UPDATED) values (2, 'my', 'my', 1, 'N', now(), now())");
	}

	@Test
	public void palioInstanceOnMariaDB() throws Exception {
		StringBuilder query = new StringBuilder("html.run?_Instance=mariadb&_PageID=2");
		// Signs the part of the query after "?" with the SID of the mariadb instance.
		Utils.HTTPaddCheckSum(mariadb.getSID(), query, query.indexOf("?") + 1);
		// Any "&amp;" in the signed query becomes a plain "&" before the request is sent.
		Response response = ServerTestSupport.get(query.toString().replace("&amp;", "&"));
		assertEquals(response.toString(), 200, response.status);
		// Expects the NOTES text, a space, and then the version of the local MariaDB, which starts
		// with "10.".
		assertTrue(response.body, response.body.trim().startsWith("from MariaDB 10."));
	}

	@Test
	public void dataConnectorAndBadPassword() throws Exception {
		long page = ServerTestSupport.addPage("mysql_data", 1, "$get($sql.readLine(\"mysql\", \"select TEXT from NOTES where ID=?\", [1]), 0)", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		assertEquals(response.toString(), "from MariaDB", response.body.trim());
		page = ServerTestSupport.addPage("mysql_bad", 1, "$sql.read(\"mysqlbad\", \"select 1\")", false);
		response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		// 1045 is the MySQL error code for access denied. The page shows it under the name of the
		// failing connector.
		assertTrue(response.body, response.body.contains("Connector mysqlbad") && response.body.contains("1045 : java.sql.SQLException: Access denied"));
	}

	private static void mysql(String... statements) throws Exception {
		// Uses root with an empty password and no SSL. This connects straight to the kept test
		// database, not through a palio connector.
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/palio_test_mariadb?useSSL=false", "root", "");
				Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}
}
