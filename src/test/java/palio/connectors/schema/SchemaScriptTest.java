/*
 * Tests the schema script generators against a real PostgreSQL server and through the text they
 * produce. Each test gets its own database, created before it and dropped after it under a random
 * name, so runs never share tables. The first two tests collect generated statements in an
 * SQLBatch and execute them one by one on that database. The third only inspects the text the
 * Sybase and MSSQL generators produce.
 */
package palio.connectors.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import palio.connectors.schema.factories.DesignerScriptFactory;
import palio.connectors.schema.factories.PalioConfigScriptFactory;
import palio.connectors.schema.generators.AbstractSQLGenerator;
import palio.connectors.schema.generators.MSSQL2kGenerator;
import palio.connectors.schema.generators.PostgreSQLGenerator;
import palio.connectors.schema.generators.SybaseSQLGenerator;

/**
 * Runs the PostgreSQL create script of the designer (DS_*) and P_CONFIG tables on a fresh database.
 */
public class SchemaScriptTest {

    /**
     * Base URL of the server, with a database name appended for each connection.
     */
    private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
    /**
     * Version number passed to both generateCreateScript calls.
     */
    private static final int VERSION = 70400;

    /**
     * A random 12-character hex suffix; JUnit makes a new test object for each test method, so
     * every test gets its own database.
     */
    private final String database = "palio_schema_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

    /**
     * Opens a connection as postgres, runs one statement, and closes the statement and connection
     * even if the statement throws.
     */
    private static void execute(String url, String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "postgres", "");
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    @Before
    public void createDatabase() throws Exception {
        // Creating and dropping connect to the postgres database, because a database cannot be
        // dropped while connected to it.
        execute(SERVER + "postgres", "create database " + database);
    }

    @After
    public void dropDatabase() throws Exception {
        // if exists keeps cleanup from failing when createDatabase did not succeed.
        execute(SERVER + "postgres", "drop database if exists " + database);
    }

    @Test
    public void designerCreateScriptBuildsTables() throws Exception {
        AbstractSQLGenerator generator = new PostgreSQLGenerator();
        ScriptGenerationConfiguration conf = new ScriptGenerationConfiguration();
        SQLBatch batch = new SQLBatch();
        // P_CONFIG first and the designer tables after, both appended to one batch so they run in
        // that order.
        new PalioConfigScriptFactory().generateCreateScript(generator, batch, true, VERSION, conf);
        new DesignerScriptFactory().generateCreateScript(generator, batch, true, VERSION, conf);

        Set<String> tables = new HashSet<String>();
        try (Connection connection = DriverManager.getConnection(SERVER + database, "postgres", "");
             Statement statement = connection.createStatement()) {
            // DS_USERS_TYPES references the core table P_TREE_TYPES, which no schema factory creates yet
            statement.execute("create table P_TREE_TYPES (ID numeric(6) not null primary key)");
            for (String sql : batch.getSqls()) {
                statement.execute(sql);
            }
            // The names are upper-cased because PostgreSQL stores unquoted identifiers in lower
            // case.
            ResultSet rs = statement.executeQuery("select upper(table_name) from information_schema.tables where table_schema = 'public'");
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("P_CONFIG", "DS_PATCHES", "DS_USERS", "DS_ROLES",
                "DS_USERS_TYPES", "DS_HISTORY", "DS_REVISIONS", "DS_VERSIONS", "DS_VERSION_FILES")));
    }

    @Test
    public void alterColumnTypeKeepsItsNewDefault() throws Exception {
        SQLBatch batch = new SQLBatch();
        // Asks for column C to become varchar(20) with default 'x', and the insert of default
        // values below shows the default survives the type change.
        new PostgreSQLGenerator().alterTableAlterColumn(batch, "T_ALTER", "C", TableColumnDataType.v(20), "'x'", false, false);
        try (Connection connection = DriverManager.getConnection(SERVER + database, "postgres", "");
             Statement statement = connection.createStatement()) {
            statement.execute("create table T_ALTER (C varchar(10))");
            for (String sql : batch.getSqls()) {
                statement.execute(sql);
            }
            statement.execute("insert into T_ALTER default values");
            ResultSet rs = statement.executeQuery("select C from T_ALTER");
            assertTrue(rs.next() && "x".equals(rs.getString(1)));
        }
    }

    @Test
    public void otherGeneratorsWriteWholeStatements() {
        SQLBatch batch = new SQLBatch();
        new SybaseSQLGenerator().alterTableAddColumn(batch, "T_S", "C", TableColumnDataType.v(20), "'x'", false);
        // Sybase writes the type and the default in a single add statement.
        assertEquals("alter table T_S add C varchar(20) default 'x'", batch.getSqls().get(0));
        batch.clear();
        // With a null default, no default clause is written.
        new SybaseSQLGenerator().alterTableAlterColumn(batch, "T_S", "C", TableColumnDataType.n(10), null, false, false);
        assertEquals("alter table T_S alter column C numeric(10)", batch.getSqls().get(0));
        batch.clear();
        Table table = new DatabaseSchema().createTable("T_U");
        // A unique key over columns A and B, both created with the true flag.
        table.addUniqueMultiKey("T_U_AB_U", table.addColumn("A", TableColumnDataType.n(6), true, null),
                table.addColumn("B", TableColumnDataType.n(6), true, null));
        new MSSQL2kGenerator().createTable(batch, table);
        // Only the start of the constraint is checked, so the test leaves open what follows A in
        // the column list.
        assertTrue(batch.getSqls().get(0), batch.getSqls().get(0).contains("constraint T_U_AB_U unique(A"));
    }
}
