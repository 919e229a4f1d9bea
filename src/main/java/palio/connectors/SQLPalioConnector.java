/*
 * Maps the P_* tables of a JDBC database to the server's page, object, media, user, role,
 * privilege, region and session objects, through the inherited read, readLine, write, writeLob and
 * getSequence calls. Each fetch runs a fixed column list and hands the row array to a
 * row-to-object helper, which reads it by position, so a query constant and its helper must change
 * together. Schema work goes through update, which compares the version stored in P_CONFIG with
 * the target version and runs the live-update scripts of the given factories. configProperties
 * must be filled before update reads it; updateDatabase and createOrUpdateDatabaseForModule both
 * make sure of that first.
 */
package palio.connectors;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import palio.Constants;
import palio.PalioException;
import palio.Utils;
import palio.Version;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.ScriptGenerationConfiguration;
import palio.connectors.schema.factories.DesignerScriptFactory;
import palio.connectors.schema.factories.PalioConfigScriptFactory;
import palio.connectors.schema.factories.PalioScriptFactory;
import palio.connectors.schema.factories.StandardTableFactory;
import palio.connectors.schema.generators.AbstractSQLGenerator;
import palio.pelements.PMedia;
import palio.pelements.PMimeType;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PTreeType;
import palio.pelements.PUser;

import pl.com.torn.evvotix.util.VersionUtils;

/**
 * Base of the JDBC connectors that can be the "palio" connector of an instance: pages, objects, media,
 * users, roles, privileges, regions, sessions and configuration are read from and written to the P_* tables,
 * whose schema is created or updated at instance start (and module tables at module start).
 */
public abstract class SQLPalioConnector extends SQLConnector implements PalioConnectable {

    protected static final Long LONG_ONE = Constants.LONG_ONE;

    /** Database version used when the server manifest gives no Required-Database-Version. */
    private static final String DATABASE_VERSION = "7.4.0";

    /**
     * Type hint passed to read for a query whose only column is an ID, so that column comes back
     * as Long.
     */
    private static final Object[] LONG = {"Long"};

    /**
     * The column order of each select constant below is the index order used by the matching new*
     * helper, for example row[9] in newPage is NAME.
     */
    private static final String TREE_TYPE = "select ID, PARENT_ID, NAME, CODE from P_TREE_TYPES";
    private static final String PAGE = "select ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_HEADER, P_OBJECT_ID_BODY, CREATED, LAST_UPDATED, LAST_VISITED, VISITED_COUNT, NAME, CODE, IS_PROTECTED, REQ_UNIQUE_ID, IS_BINARY, NO_CHECKSUM, LANG_CATEGORY_CODE from P_PAGES";
    private static final String OBJECT = "select ID, P_TREE_TYPE_ID, CREATED, LAST_UPDATED, NAME, TAG, DESCRIPTION, CODE, COMPRESSION, TYPE_ID, COMPATIBLE from P_OBJECTS";
    private static final String MEDIA = "select ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, NAME, FILE_NAME, LAST_UPDATED, DOC_SIZE, CONTENT, DESCRIPTION, NO_CHECKSUM from P_MEDIA";
    private static final String ROLE = "select ID, PARENT_ID, NAME, DISPLAY_NAME, DESCRIPTION from P_ROLES";
    private static final String PRIV = "select ID, P_TREE_TYPE_ID, NAME, CODE, DESCRIPTION from P_PRIVS";
    private static final String REGION = "select ID, PARENT_ID, NAME, DISPLAY_NAME from P_REGIONS";
    private static final String USER = "select ID, LOGIN, PASSWORD, CREATED, EXPIRE_DATE, EXPIRE_SESSIONS, MAX_SESSIONS, SESSION_TIMEOUT, MAX_SESSION_DURAT, LAST_LOGIN, LAST_WRONG_LOGIN, STATUS, LANGUAGE, LAST_PASSWORD_CHANGE, FAILED_LOGINS, FAILED_LOGINS_IN_ROW from P_USERS";
    /**
     * Has no from clause on purpose. The callers append the HTTP header columns from headersQuery
     * and then " from P_SESSIONS ...", so any header columns start at index 8.
     */
    private static final String SESSION = "select ID, P_USER_ID, LOGIN_DATE, LAST_ACTIVATED, LOGOUT_DATE, SESSION_KEY, CLIENT_IP, P_REGION_ID";

    /**
     * Passed to every script factory, so the generated DDL can depend on whether the database
     * stores UTF-8.
     */
    protected boolean utf8DB;
    private AbstractSQLGenerator generator;
    /**
     * The P_CONFIG values that update takes VERSION and <module>_VERSION from. It is null until
     * loadConfig or updateDatabase runs.
     */
    private Properties configProperties;
    /**
     * False after P_CONFIG could not be read. A module update then also generates the P_CONFIG
     * script from version 0 before its own tables.
     */
    private boolean configTable;

    public SQLPalioConnector(String url, Properties properties, AbstractSQLGenerator generator) {
        super(url, properties);
        this.generator = generator;
    }

    public AbstractSQLGenerator getGenerator() {
        return generator;
    }

    public void setGenerator(AbstractSQLGenerator generator) {
        this.generator = generator;
    }

    // ----------------------------------------------------------------- configuration and schema --

    @Override
    public Properties loadConfig() throws PalioException {
        final Properties config = new Properties();
        final LinkedList rows;
        try {
            // A failed read is taken as a database without P_CONFIG rather than as an error, so a
            // fresh database can still be created.
            rows = read("select NAME, VALUE from P_CONFIG");
        } catch (PalioException e) {
            log("Cannot read P_CONFIG, database is taken as empty: " + e.getMessage());
            configProperties = config;
            configTable = false;
            return config;
        }
        for (Object row : rows) {
            final Object[] line = (Object[]) row;
            // Rows with a null name or value are skipped, because Properties rejects null keys and
            // values.
            if (line[0] != null && line[1] != null) {
                config.setProperty((String) line[0], (String) line[1]);
            }
        }
        configProperties = config;
        configTable = true;
        return config;
    }

    @Override
    public void setConfig(String name, String value) throws PalioException {
        final Object[] params = {nvl(value, String.class), name};
        // Update first and insert only when no row matched. This way a name is stored once whether
        // or not it already existed.
        if (write("update P_CONFIG set VALUE=? where NAME=?", params) == 0) {
            write("insert into P_CONFIG (NAME, VALUE) values (?, ?)", new Object[]{name, nvl(value, String.class)});
        }
    }

    /**
     * Creates the P_CONFIG, core P_* and DS_* tables in an empty database, or brings them to the version
     * required by the server (live scan where the generator can read the database), and records VERSION.
     * One at a time: instances of one server that share a database must not create its schema twice.
     */
    @Override
    public void updateDatabase(Properties configProperties) throws PalioException {
        // The lock is on the class, so in this JVM only one connector at a time reloads P_CONFIG
        // and runs the schema scripts.
        synchronized (SQLPalioConnector.class) {
            // The values read from P_CONFIG overwrite the caller's values of the same name.
            // Reading them inside the lock picks up a VERSION that another instance has just
            // written.
            configProperties.putAll(loadConfig()); // another instance may have updated it meanwhile
            updateDatabaseNow(configProperties);
        }
    }

    private void updateDatabaseNow(Properties configProperties) throws PalioException {
        // From here on update reads the current version from the caller's object, which now holds
        // the P_CONFIG values.
        this.configProperties = configProperties;
        if (generator == null) {
            log("No SQL generator for this database, automatic database update is not available");
            return;
        }
        // The target version comes from the server manifest. It falls back to DATABASE_VERSION
        // when that value is empty or missing.
        String version = Version.getRequiredDatabaseVersion();
        if (!Utils.isFilled(version)) {
            version = DATABASE_VERSION;
        }
        // The order is P_CONFIG first, then the core P_* tables, the designer tables and the
        // standard tables. update runs the factories and their insertContent in this order.
        update(null, version, new AutomaticScriptFactory[]{new PalioConfigScriptFactory(), new PalioScriptFactory(), new DesignerScriptFactory(), new StandardTableFactory()}, false);
    }

    /**
     * Creates or updates the tables of a module and records &lt;module&gt;_VERSION in P_CONFIG.
     *
     * @param pretend only log the SQL, execute nothing
     * @param module module name
     * @param version module version, "a.b.c"
     * @param factory schema of the module tables
     * @return true if SQL was executed
     */
    public boolean createOrUpdateDatabaseForModule(boolean pretend, String module, String version, AutomaticScriptFactory factory) throws PalioException {
        if (generator == null) {
            log("No SQL generator for this database, tables of module " + module + " are not created or updated");
            return false;
        }
        // Ensures update can read <module>_VERSION and configTable even when updateDatabase has
        // not run on this connector.
        if (configProperties == null) {
            loadConfig();
        }
        return update(module, version, new AutomaticScriptFactory[]{factory}, pretend);
    }

    private boolean update(String module, String version, AutomaticScriptFactory[] factories, boolean pretend) throws PalioException {
        // The core schema keeps its version under VERSION and a module under <module>_VERSION, for
        // example FORUM_VERSION for module "FORUM".
        final String current = configProperties.getProperty(module != null ? module + "_VERSION" : "VERSION");
        // A missing entry counts as version 0, so every script from the start is generated, as for
        // an empty database.
        final int fromVersion = current != null ? VersionUtils.decodePalioVersion(current) : 0;
        final int toVersion = VersionUtils.decodePalioVersion(version);
        final String what = module != null ? "Database of module " + module : "Database";
        // A database newer than the code is left untouched. For example, a stored 7.5.0 against a
        // target 7.4.0 returns false and no SQL runs.
        if (fromVersion > toVersion) {
            logWarning(what + " is of version " + current + ", newer than " + version + ": not updated");
            return false;
        }
        // Without an instance, a default ScriptGenerationConfiguration is used.
        final ScriptGenerationConfiguration conf = instance != null ? instance.getScriptGenerationConfiguration() : new ScriptGenerationConfiguration();
        final SQLBatch batch = new SQLBatch();
        // A module on a database with no readable P_CONFIG first gets the P_CONFIG table script,
        // so its <module>_VERSION can be recorded.
        if (module != null && !configTable) {
            new PalioConfigScriptFactory().generateLiveUpdateScript(this, batch, utf8DB, 0, toVersion, conf);
        }
        for (AutomaticScriptFactory factory : factories) {
            factory.generateLiveUpdateScript(this, batch, utf8DB, fromVersion, toVersion, conf);
        }
        // The update is skipped only when no script was generated and the versions are equal. A
        // version raise with an empty batch still goes on, so the new version gets recorded.
        if (batch.isEmpty() && fromVersion == toVersion) {
            log(what + " is up to date, version " + version);
            return false;
        }
        // In pretend mode a throwaway Properties is passed, so the real configuration keeps its
        // old version. The last argument tells executeSql that no version was recorded before.
        executeSql(module, version, pretend ? new Properties() : configProperties, batch, pretend, current == null);
        if (pretend) {
            return false;
        }
        // After real execution P_CONFIG exists, so later module updates no longer generate its
        // script.
        configTable = true;
        // Each factory fills in the rows its tables need for the versions after fromVersion, once
        // its tables exist.
        for (AutomaticScriptFactory factory : factories) {
            factory.insertContent(this, fromVersion);
        }
        return true;
    }

    // ------------------------------------------------------------------------- pages and code --

    @Override
    public PTreeType getTreeType(Long treeTypeID) throws PalioException {
        final Object[] row = readOne(TREE_TYPE + " where ID=?", treeTypeID, "folder");
        return new PTreeType(instance, toLong(row[0]), toLong(row[1]), (String) row[2], (String) row[3]);
    }

    @Override
    public Collection<PPage> getAllPages() throws PalioException {
        // All page-privilege links are loaded in one query and grouped by page ID. This avoids a
        // query per page, and each group holds one-element arrays with the privilege ID.
        final Map<Long, LinkedList> privs = groupByFirst("select P_PAGE_ID, P_PRIV_ID from P_PAGES_PRIVS");
        final Collection<PPage> pages = new ArrayList<PPage>();
        for (Object row : read(PAGE)) {
            final Object[] line = (Object[]) row;
            // A page with no link rows gets null from the map; newPage replaces it with an empty
            // list.
            pages.add(newPage(line, privs.get(toLong(line[0]))));
        }
        return pages;
    }

    @Override
    public PPage getPage(Long id) throws PalioException {
        final Object[] row = readOne(PAGE + " where ID=?", id, "page");
        // A single page reads its privileges with a separate query bound to its ID.
        return newPage(row, read("select P_PRIV_ID from P_PAGES_PRIVS where P_PAGE_ID=?", new Object[]{id}, LONG));
    }

    private PPage newPage(Object[] row, LinkedList privs) {
        // The indexes follow the PAGE column list. Columns 11 to 15 are flags read through bool,
        // so a NULL flag becomes false.
        return new PPage(instance, toLong(row[0]), toLong(row[1]), toLong(row[2]), toLong(row[3]), toLong(row[4]),
                (Date) row[5], (Date) row[6], (Date) row[7], toLong(row[8]), (String) row[9], (String) row[10],
                bool(row[11]), bool(row[12]), bool(row[13]), bool(row[14]), bool(row[15]), privs != null ? privs : new LinkedList());
    }

    @Override
    public void visitingPage(Long id, Long visitedCount, Date visitDate) throws PalioException {
        // A null count or date is bound as a typed NULL via nvl rather than as a bare null.
        write("update P_PAGES set VISITED_COUNT=?, LAST_VISITED=? where ID=?", new Object[]{nvl(visitedCount, Long.class), nvl(visitDate, Timestamp.class), id});
    }

    @Override
    public Collection<PObject> getAllObjects() throws PalioException {
        final Collection<PObject> objects = new ArrayList<PObject>();
        for (Object row : read(OBJECT)) {
            objects.add(newObject((Object[]) row));
        }
        return objects;
    }

    @Override
    public PObject getObject(Long id) throws PalioException {
        return newObject(readOne(OBJECT + " where ID=?", id, "object"));
    }

    private PObject newObject(Object[] row) {
        return new PObject(instance, toLong(row[0]), toLong(row[1]), (Date) row[2], (Date) row[3], (String) row[4],
                (String) row[5], (String) row[6], (String) row[7], bool(row[8]), toLong(row[9]), toLong(row[10]));
    }

    @Override
    public Collection<PMedia> getAllMedia() throws PalioException {
        final Collection<PMedia> media = new ArrayList<PMedia>();
        for (Object row : read(MEDIA)) {
            media.add(newMedia((Object[]) row));
        }
        return media;
    }

    @Override
    public PMedia getMedia(Long id) throws PalioException {
        return newMedia(readOne(MEDIA + " where ID=?", id, "media"));
    }

    private PMedia newMedia(Object[] row) {
        return new PMedia(instance, toLong(row[0]), toLong(row[1]), toLong(row[2]), (String) row[3], (String) row[4],
                (Date) row[5], toLong(row[6]), (byte[]) row[7], (String) row[8], bool(row[9]));
    }

    @Override
    public PMimeType getMimeType(Long id) throws PalioException {
        final Object[] row = readOne("select ID, NAME, VALUE from P_MIME_TYPES where ID=?", id, "MIME type");
        return new PMimeType(toLong(row[0]), (String) row[1], (String) row[2]);
    }

    @Override
    public void putMedia(PMedia media) throws PalioException {
        // When needWriteLob is true, the content column is created empty by the insert and filled
        // afterwards by writeLob. Otherwise the bytes are bound directly as the last parameter.
        final boolean lob = needWriteLob();
        // The content must stay the last value. params drops exactly the last one when the SQL
        // uses empty_blob() in place of its placeholder.
        write("insert into P_MEDIA (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, LAST_UPDATED, DOC_SIZE, NAME, FILE_NAME, DESCRIPTION, NO_CHECKSUM, CONTENT)"
                        + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, " + (lob ? "empty_blob())" : "?)"),
                params(lob, media.getID(), nvl(media.getTypeID(), Long.class), nvl(media.getMimeTypeID(), Long.class),
                        nvl(media.getLastUpdated(), Timestamp.class), media.getSize(), nvl(media.getName(), String.class),
                        nvl(media.getFileName(), String.class), nvl(media.getDescription(), String.class),
                        Utils.setBoolean(media.getNoChecksum()), nvl(media.getContent(), byte[].class)));
        // The row must exist before writeLob can select it for update, so this runs after the
        // insert.
        if (lob) {
            writeLob("select CONTENT from P_MEDIA where ID=? for update", new Object[]{media.getID()}, media.getContent());
        }
    }

    @Override
    public void putObject(PObject object) throws PalioException {
        final boolean lob = needWriteLob();
        write("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, CODE, NAME, DESCRIPTION, TYPE_ID, COMPATIBLE, CREATED, LAST_UPDATED, TAG)"
                        + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, " + (lob ? "empty_clob())" : "?)"),
                params(lob, object.getID(), nvl(object.getTypeID(), Long.class), nvl(object.getCode(), String.class),
                        nvl(object.getName(), String.class), nvl(object.getDescription(), String.class), object.getLanguageTypeId(),
                        nvl(object.getCompatible(), Long.class), nvl(object.getCreated(), Timestamp.class),
                        nvl(object.getLastUpdated(), Timestamp.class), nvl(object.getTag(), String.class)));
        if (lob) {
            writeLob("select TAG from P_OBJECTS where ID=? for update", new Object[]{object.getID()}, object.getTag());
        }
    }

    /** @return the values, without the last one (a LOB written separately) if withoutLob */
    private static Object[] params(boolean withoutLob, Object... values) {
        // Example: putMedia passes 10 values. Without a separate LOB write all 10 are bound; with
        // one, the first 9 are bound to the 9 placeholders.
        if (!withoutLob) {
            return values;
        }
        final Object[] params = new Object[values.length - 1];
        System.arraycopy(values, 0, params, 0, params.length);
        return params;
    }

    // ------------------------------------------------------------------- roles and privileges --

    @Override
    public Collection<PRole> getAllRoles() throws PalioException {
        // Same bulk grouping as for pages, keyed by role ID.
        final Map<Long, LinkedList> privs = groupByFirst("select P_ROLE_ID, P_PRIV_ID from P_PRIVS_ROLES");
        final Collection<PRole> roles = new ArrayList<PRole>();
        for (Object row : read(ROLE)) {
            final Object[] line = (Object[]) row;
            final LinkedList rolePrivs = privs.get(toLong(line[0]));
            roles.add(newRole(line, rolePrivs != null ? rolePrivs : new LinkedList()));
        }
        return roles;
    }

    @Override
    public PRole getRole(Long id) throws PalioException {
        return newRole(readOne(ROLE + " where ID=?", id, "role"), getRolePrivs(id));
    }

    @Override
    public PRole getRole(String code) throws PalioException {
        final Object[] row = readOne(ROLE + " where NAME=?", code, "role");
        return newRole(row, getRolePrivs(toLong(row[0])));
    }

    /**
     * The privilege list is stored as given, so callers pass an empty list rather than null.
     */
    private static PRole newRole(Object[] row, LinkedList privs) {
        return new PRole(toLong(row[0]), toLong(row[1]), (String) row[2], (String) row[3], (String) row[4], privs);
    }

    @Override
    public LinkedList getRolesList() throws PalioException {
        return read("select ID, NAME from P_ROLES order by NAME");
    }

    @Override
    public Long getFreeRoleID() throws PalioException {
        return getSequence("P_ROLES_S");
    }

    @Override
    public void createRole(Long id, String name, String displayName, String description) throws PalioException {
        createRole(id, name, displayName, description, null);
    }

    @Override
    public void createRole(Long id, String name, String displayName, String description, Long parentID) throws PalioException {
        write("insert into P_ROLES (ID, NAME, DISPLAY_NAME, DESCRIPTION, PARENT_ID) values (?, ?, ?, ?, ?)",
                new Object[]{id, name, nvl(displayName, String.class), nvl(description, String.class), nvl(parentID, Long.class)});
    }

    @Override
    public void updateRole(Long id, String name, String displayName, String description, Long parentID) throws PalioException {
        write("update P_ROLES set NAME=?, DISPLAY_NAME=?, DESCRIPTION=?, PARENT_ID=? where ID=?",
                new Object[]{name, nvl(displayName, String.class), nvl(description, String.class), nvl(parentID, Long.class), id});
    }

    @Override
    public void deleteRole(Long id) throws PalioException {
        // The link rows go first, so no P_PRIVS_ROLES or P_USERS_ROLES_REGIONS row is left
        // pointing at a removed role ID.
        final Object[] params = {id};
        write("delete from P_PRIVS_ROLES where P_ROLE_ID=?", params);
        write("delete from P_USERS_ROLES_REGIONS where P_ROLE_ID=?", params);
        write("delete from P_ROLES where ID=?", params);
    }

    @Override
    public LinkedList getRolePrivs(Long roleID) throws PalioException {
        return read("select P_PRIV_ID from P_PRIVS_ROLES where P_ROLE_ID=?", new Object[]{roleID}, LONG);
    }

    @Override
    public Collection<PPriv> getAllPrivs() throws PalioException {
        final Collection<PPriv> privs = new ArrayList<PPriv>();
        for (Object row : read(PRIV)) {
            privs.add(newPriv((Object[]) row));
        }
        return privs;
    }

    @Override
    public PPriv getPriv(Long id) throws PalioException {
        return newPriv(readOne(PRIV + " where ID=?", id, "privilege"));
    }

    @Override
    public PPriv getPriv(String code) throws PalioException {
        return newPriv(readOne(PRIV + " where CODE=?", code, "privilege"));
    }

    private static PPriv newPriv(Object[] row) {
        return new PPriv(toLong(row[0]), toLong(row[1]), (String) row[2], (String) row[3], (String) row[4]);
    }

    @Override
    public LinkedList getPrivsList() throws PalioException {
        return read("select ID, NAME from P_PRIVS order by NAME");
    }

    @Override
    public Long getFreePrivID() throws PalioException {
        return getSequence("P_PRIVS_S");
    }

    @Override
    public void createPriv(Long id, Long typeID, String name, String code, String description) throws PalioException {
        write("insert into P_PRIVS (ID, P_TREE_TYPE_ID, NAME, CODE, DESCRIPTION) values (?, ?, ?, ?, ?)",
                new Object[]{id, nvl(typeID, Long.class), nvl(name, String.class), nvl(code, String.class), nvl(description, String.class)});
    }

    @Override
    public void deletePriv(Long id) throws PalioException {
        // Both link tables that reference the privilege are cleared before the privilege row
        // itself.
        final Object[] params = {id};
        write("delete from P_PRIVS_ROLES where P_PRIV_ID=?", params);
        write("delete from P_PAGES_PRIVS where P_PRIV_ID=?", params);
        write("delete from P_PRIVS where ID=?", params);
    }

    @Override
    public void addPrivToRole(Long roleID, Long privID) throws PalioException {
        write("insert into P_PRIVS_ROLES (P_PRIV_ID, P_ROLE_ID) values (?, ?)", new Object[]{privID, roleID});
    }

    @Override
    public void remPrivFromRole(Long roleID, Long privID) throws PalioException {
        write("delete from P_PRIVS_ROLES where P_PRIV_ID=? and P_ROLE_ID=?", new Object[]{privID, roleID});
    }

    @Override
    public void addAccessPrivToPage(Long privID, Long pageID) throws PalioException {
        write("insert into P_PAGES_PRIVS (P_PAGE_ID, P_PRIV_ID) values (?, ?)", new Object[]{pageID, privID});
    }

    @Override
    public void delAccessPrivFromPage(Long privID, Long pageID) throws PalioException {
        write("delete from P_PAGES_PRIVS where P_PAGE_ID=? and P_PRIV_ID=?", new Object[]{pageID, privID});
    }

    // ------------------------------------------------------------------------------- regions --

    @Override
    public PRegion getRegion(Long id) throws PalioException {
        return newRegion(readOne(REGION + " where ID=?", id, "region"));
    }

    @Override
    public PRegion getRegion(String code) throws PalioException {
        return newRegion(readOne(REGION + " where NAME=?", code, "region"));
    }

    private static PRegion newRegion(Object[] row) {
        return new PRegion(toLong(row[0]), toLong(row[1]), (String) row[2], (String) row[3]);
    }

    @Override
    public void createRegion(Long id, String name, String displayName, Long parentID) throws PalioException {
        write("insert into P_REGIONS (ID, NAME, DISPLAY_NAME, PARENT_ID) values (?, ?, ?, ?)",
                new Object[]{id, name, nvl(displayName, String.class), nvl(parentID, Long.class)});
    }

    @Override
    public void deleteRegion(Long id) throws PalioException {
        final Object[] params = {id};
        // User assignments in the region are deleted before the region. Child regions whose
        // PARENT_ID points at it are not touched here.
        write("delete from P_USERS_ROLES_REGIONS where P_REGION_ID=?", params);
        write("delete from P_REGIONS where ID=?", params);
    }

    @Override
    public Long getFreeRegionID() throws PalioException {
        return getSequence("P_REGIONS_S");
    }

    // --------------------------------------------------------------------------------- users --

    @Override
    public PUser getUser(Long id) throws PalioException {
        return newUser(readOne(USER + " where ID=?", id, "user"));
    }

    @Override
    public PUser getUser(String code) throws PalioException {
        return newUser(readOne(USER + " where LOGIN=?", code, "user"));
    }

    @Override
    public Collection getUsers() throws PalioException {
        // Each group holds [role ID, region ID, expire date] for one user. Number columns become
        // Long and the date is left as the driver returns it.
        final Map<Long, LinkedList> rolesRegions = groupByFirst("select P_USER_ID, P_ROLE_ID, P_REGION_ID, EXPIRE_DATE from P_USERS_ROLES_REGIONS");
        final Collection<PUser> users = new ArrayList<PUser>();
        for (Object row : read(USER)) {
            final Object[] line = (Object[]) row;
            final LinkedList userRoles = rolesRegions.get(toLong(line[0]));
            users.add(newUser(line, userRoles != null ? userRoles : new LinkedList()));
        }
        return users;
    }

    private PUser newUser(Object[] row) throws PalioException {
        return newUser(row, getRolesRegionsForUser(toLong(row[0])));
    }

    /**
     * The indexes follow the USER column list. The one-argument newUser loads the role-region list
     * with an extra query, while getUsers passes the prefetched group.
     */
    private PUser newUser(Object[] row, LinkedList rolesRegions) throws PalioException {
        // STATUS is trimmed, so a value with surrounding spaces, as a fixed-width column may
        // return, matches the one-letter codes written by lockUser and unlockUser.
        return new PUser(instance, toLong(row[0]), (String) row[1], (byte[]) row[2], (Date) row[3], (Date) row[4],
                toLong(row[5]), toLong(row[6]), toLong(row[7]), toLong(row[8]), (Date) row[9], (Date) row[10],
                row[11] != null ? ((String) row[11]).trim() : null, (String) row[12], (Date) row[13], toLong(row[14]), toLong(row[15]), rolesRegions);
    }

    @Override
    public LinkedList getRolesRegionsForUser(Long userID) throws PalioException {
        return read("select P_ROLE_ID, P_REGION_ID, EXPIRE_DATE from P_USERS_ROLES_REGIONS where P_USER_ID=?",
                new Object[]{userID}, new Object[]{"Long", "Long", null});
    }

    @Override
    public void addUser(Long id, String login, byte[] password, Date created, Date expireDate, Long expireSessions, Long sessionTimeout) throws PalioException {
        write("insert into P_USERS (ID, LOGIN, PASSWORD, CREATED, EXPIRE_DATE, EXPIRE_SESSIONS, SESSION_TIMEOUT) values (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{id, login, nvl(password, byte[].class), nvl(created, Timestamp.class), nvl(expireDate, Timestamp.class),
                        nvl(expireSessions, Long.class), nvl(sessionTimeout, Long.class)});
    }

    /**
     * Sets one column of a user.
     *
     * @param id user ID
     * @param column column of P_USERS, e.g. "last_login"
     * @param value new value
     */
    @Override
    public void updateUser(Long id, String column, Object value) throws PalioException {
        // The column name is placed into the SQL text rather than bound, so only plain identifiers
        // are accepted. "last_login" passes, while "status='N', login" is rejected.
        if (column == null || !column.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new PalioException("Invalid column of P_USERS: " + column);
        }
        write("update P_USERS set " + column + "=? where ID=?", new Object[]{value, id});
    }

    @Override
    public void removeUser(Long id) throws PalioException {
        final Object[] params = {id};
        write("delete from P_USERS_ROLES_REGIONS where P_USER_ID=?", params);
        write("delete from P_USERS where ID=?", params);
    }

    @Override
    public void lockUser(Long id) throws PalioException {
        write("update P_USERS set STATUS='L' where ID=?", new Object[]{id});
    }

    @Override
    public void unlockUser(Long id) throws PalioException {
        write("update P_USERS set STATUS='N' where ID=?", new Object[]{id});
    }

    @Override
    public Long getFreeUserID() throws PalioException {
        return getSequence("P_USERS_S");
    }

    @Override
    public void addRoleToUser(Long userID, Long roleID, Long regionID, Date expireDate) throws PalioException {
        final Object expire = nvl(expireDate, Timestamp.class);
        // In SQL, "P_REGION_ID=?" bound to NULL matches no row, so a null region uses "is null"
        // and one parameter fewer. If no row was updated, the assignment is inserted.
        if (write("update P_USERS_ROLES_REGIONS set EXPIRE_DATE=? where P_USER_ID=? and P_ROLE_ID=? and " + (regionID != null ? "P_REGION_ID=?" : "P_REGION_ID is null"),
                regionID != null ? new Object[]{expire, userID, roleID, regionID} : new Object[]{expire, userID, roleID}) == 0) {
            write("insert into P_USERS_ROLES_REGIONS (P_USER_ID, P_ROLE_ID, P_REGION_ID, EXPIRE_DATE) values (?, ?, ?, ?)",
                    new Object[]{userID, roleID, nvl(regionID, Long.class), expire});
        }
    }

    @Override
    public void removeRoleFromUser(Long userID, Long roleID, Long regionID) throws PalioException {
        // The null region is handled the same way as in addRoleToUser, so a region-less assignment
        // can be removed.
        write("delete from P_USERS_ROLES_REGIONS where P_USER_ID=? and P_ROLE_ID=? and " + (regionID != null ? "P_REGION_ID=?" : "P_REGION_ID is null"),
                regionID != null ? new Object[]{userID, roleID, regionID} : new Object[]{userID, roleID});
    }

    // ------------------------------------------------------------------------------ sessions --

    @Override
    public PSession getSession(Long id) throws PalioException {
        // The map's key order must match the column order of the header query. headers pairs keys
        // with columns 8, 9, ... by position.
        final Map<String, String> headerColumns = instance.getRequestHeaders();
        final Object[] row = readOne(SESSION + headersQuery() + " from P_SESSIONS where ID=?", id, "session");
        final HashMap<String, Object> params = new HashMap<String, Object>();
        // Session parameters are read only when the instance stores them. Otherwise the session
        // gets an empty map.
        if (instance.isSessionWriteParams()) {
            for (Object param : read("select NAME, VALUE from P_SESSIONS_PARAMS where P_SESSION_ID=?", new Object[]{id})) {
                putParam(params, id, (Object[]) param, 0);
            }
        }
        return new PSession(instance, toLong(row[0]), toLong(row[1]), (Date) row[2], (Date) row[3], (Date) row[4],
                (String) row[5], (String) row[6], toLong(row[7]), headers(headerColumns, row), params);
    }

    @Override
    public int loadSessions() throws PalioException {
        final Map<String, String> headerColumns = instance.getRequestHeaders();
        final Map<Long, HashMap<String, Object>> params = new HashMap<Long, HashMap<String, Object>>();
        if (instance.isSessionWriteParams()) {
            // Parameters of open sessions only, matching the LOGOUT_DATE filter of the session
            // query below. Each row is [session ID, name, value], hence the start index 1 in
            // putParam.
            for (Object row : read("select P_SESSION_ID, NAME, VALUE from P_SESSIONS_PARAMS where P_SESSION_ID in (select ID from P_SESSIONS where LOGOUT_DATE is null)")) {
                final Long sessionID = toLong(((Object[]) row)[0]);
                HashMap<String, Object> sessionParams = params.get(sessionID);
                if (sessionParams == null) {
                    params.put(sessionID, sessionParams = new HashMap<String, Object>());
                }
                putParam(sessionParams, sessionID, (Object[]) row, 1);
            }
        }
        int count = 0;
        // Only sessions without a logout date are restored.
        for (Object row : read(SESSION + headersQuery() + " from P_SESSIONS where LOGOUT_DATE is null")) {
            final Object[] line = (Object[]) row;
            // The ID, user ID and region ID are turned into Long in place, because
            // putSessionFromPreload receives the raw row array rather than a PSession.
            line[0] = toLong(line[0]);
            line[1] = toLong(line[1]);
            line[7] = toLong(line[7]);
            final HashMap<String, Object> sessionParams = params.get((Long) line[0]);
            // A session without stored parameters gets a fresh empty map, never null.
            instance.putSessionFromPreload(line, headers(headerColumns, line), sessionParams != null ? sessionParams : new HashMap<String, Object>());
            count++;
        }
        return count;
    }

    private String headersQuery() {
        final String query = instance.getHTTPHeadersQuery();
        return query != null ? query : "";
    }

    /**
     * Example: keys [UA, REFERER] take row[8] and row[9]. A NULL column is left out of the map
     * instead of being stored as null.
     */
    private static Map<String, String> headers(Map<String, String> headerColumns, Object[] row) {
        final Map<String, String> headers = new HashMap<String, String>();
        if (headerColumns == null) {
            return headers;
        }
        int column = 8;
        for (String name : headerColumns.keySet()) {
            final Object value = row[column++];
            if (value != null) {
                headers.put(name, value.toString());
            }
        }
        return headers;
    }

    /**
     * first is the index of NAME in the row: 0 for a single session's query, 1 when the row starts
     * with the session ID.
     */
    private void putParam(Map<String, Object> params, Long sessionID, Object[] row, int first) {
        try {
            params.put((String) row[first], deserialize((byte[]) row[first + 1]));
        } catch (PalioException e) {
            // A parameter that cannot be deserialized is logged and skipped. The session and its
            // other parameters still load.
            logError("Cannot read parameter " + row[first] + " of session " + sessionID, e);
        }
    }

    @Override
    public Long getFreeSessionID() throws PalioException {
        return getSequence("P_SESSIONS_S");
    }

    @Override
    public void putSession(PSession session) throws PalioException {
        // The column list and the parameter list are built in step. The placeholder count is
        // derived from the parameters, so the two can't differ.
        final StringBuilder query = new StringBuilder(256).append("insert into P_SESSIONS (ID, P_USER_ID, LOGIN_DATE, LAST_ACTIVATED, SESSION_KEY, CLIENT_IP, P_REGION_ID");
        final ArrayList<Object> params = new ArrayList<Object>();
        params.add(session.getID());
        params.add(nvl(session.getUserID(), Long.class));
        params.add(nvl(session.getLoginDate(), Timestamp.class));
        params.add(nvl(session.getLastActivated(), Timestamp.class));
        params.add(nvl(session.getKey(), String.class));
        params.add(nvl(session.getClientIP(), String.class));
        params.add(nvl(session.getRegionID(), Long.class));
        // Map values are the column names and map keys are the header names looked up in the
        // session. A null header map binds NULL to every header column.
        final Map<String, String> headerColumns = instance.getRequestHeaders();
        if (headerColumns != null) {
            final Map<String, String> headers = session.getHTTPHeaders();
            for (Map.Entry<String, String> header : headerColumns.entrySet()) {
                query.append(", ").append(header.getValue());
                params.add(nvl(headers != null ? headers.get(header.getKey()) : null, String.class));
            }
        }
        // Example: 7 fixed columns and 2 header columns give 9 parameters, so "(?" plus 8 times ",
        // ?".
        query.append(") values (?");
        for (int i = 1; i < params.size(); i++) {
            query.append(", ?");
        }
        write(query.append(')').toString(), params.toArray());
    }

    @Override
    public void setUserSession(PSession session) throws PalioException {
        write("update P_SESSIONS set P_USER_ID=? where ID=?", new Object[]{nvl(session.getUserID(), Long.class), session.getID()});
    }

    @Override
    public void setSessionRegion(PSession session) throws PalioException {
        write("update P_SESSIONS set P_REGION_ID=? where ID=?", new Object[]{nvl(session.getRegionID(), Long.class), session.getID()});
    }

    /**
     * Stores the activation time of a session and, when the activity log is on, the page and its parameters.
     */
    @Override
    public void activateSession(PSession session, Long pageID, String additionalInfo) throws PalioException {
        // Falls back to the current time, so the bound value is never null and both writes store
        // the same timestamp.
        final Date activated = session.getLastActivated() != null ? session.getLastActivated() : new Date();
        write("update P_SESSIONS set LAST_ACTIVATED=? where ID=?", new Object[]{activated, session.getID()});
        // An activity row is written only when there is a page or additional information to
        // record.
        if (pageID != null || additionalInfo != null) {
            write("insert into P_SESSIONS_ACTIVITY (P_SESSION_ID, ACTIVATED, P_PAGE_ID, PARAMS) values (?, ?, ?, ?)",
                    new Object[]{session.getID(), activated, nvl(pageID, Long.class), nvl(additionalInfo, String.class)});
        }
    }

    @Override
    public void updateSessionParam(PSession session, String name, Object value) throws PalioException {
        // Update first, insert when no row matched. A null value is stored as a typed NULL, and
        // getSession and loadSessions read it back as null.
        if (write("update P_SESSIONS_PARAMS set VALUE=? where P_SESSION_ID=? and NAME=?", new Object[]{nvl(serialize(value), byte[].class), session.getID(), name}) == 0) {
            addSessionParam(session, name, value);
        }
    }

    @Override
    public void addSessionParam(PSession session, String name, Object value) throws PalioException {
        write("insert into P_SESSIONS_PARAMS (P_SESSION_ID, NAME, VALUE) values (?, ?, ?)", new Object[]{session.getID(), name, nvl(serialize(value), byte[].class)});
    }

    @Override
    public void closeSession(PSession session) throws PalioException {
        // Setting the logout date drops the session from loadSessions. Its parameters are deleted
        // because only open sessions reload them.
        write("update P_SESSIONS set LOGOUT_DATE=? where ID=?", new Object[]{nvl(session.getLogoutDate(), Timestamp.class), session.getID()});
        write("delete from P_SESSIONS_PARAMS where P_SESSION_ID=?", new Object[]{session.getID()});
    }

    // ------------------------------------------------------------------------------- helpers --

    /** @return the only row of the query, which has one parameter; PalioException if there is none */
    private Object[] readOne(String query, Object param, String what) throws PalioException {
        // readLine is taken to return null when the query yields no row, which becomes a
        // PalioException with code 404.
        final Object[] row = readLine(query, new Object[]{param});
        if (row == null) {
            throw new PalioException(404, "No such " + what + ": " + param);
        }
        return row;
    }

    /** @return rows of the query grouped by their first column (a Long), each row without that column */
    private Map<Long, LinkedList> groupByFirst(String query) throws PalioException {
        // Row order within each group follows the query's result order. A key with no rows is
        // absent rather than mapped to an empty list.
        final Map<Long, LinkedList> groups = new HashMap<Long, LinkedList>();
        for (Object row : read(query)) {
            final Object[] line = (Object[]) row;
            final Long key = toLong(line[0]);
            LinkedList group = groups.get(key);
            if (group == null) {
                groups.put(key, group = new LinkedList());
            }
            // The first column is dropped from the stored row. For example, [5, 12] for page 5 is
            // stored as [12] under key 5.
            final Object[] rest = new Object[line.length - 1];
            for (int i = 0; i < rest.length; i++) {
                // Numbers of any JDBC type, such as BigDecimal or Integer, are normalized to Long,
                // so they compare equal to IDs built elsewhere. Other values are kept as they are.
                rest[i] = line[i + 1] instanceof Number ? toLong(line[i + 1]) : line[i + 1];
            }
            group.add(rest);
        }
        return groups;
    }

    /**
     * Accepts any Number, for example BigDecimal 42 becomes 42L. A non-numeric non-null value
     * would throw ClassCastException.
     */
    private static Long toLong(Object value) {
        return value == null || value instanceof Long ? (Long) value : Long.valueOf(((Number) value).longValue());
    }

    /**
     * NULL is false. The value is trimmed so that trailing spaces do not change the result of
     * Utils.getBoolean.
     */
    private static boolean bool(Object value) {
        return value != null && Utils.getBoolean(value.toString().trim());
    }

    /** @return the value, or its class (a typed SQL NULL) if it is null */
    private static Object nvl(Object value, Class type) {
        return value != null ? value : type;
    }

    /**
     * Uses Java serialization, so the value and everything it references must be Serializable.
     * Otherwise the resulting NotSerializableException, an IOException, is rethrown as
     * PalioException.
     */
    private static byte[] serialize(Object value) throws PalioException {
        if (value == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
            // The stream is closed before toByteArray, so all buffered bytes are in the array.
            final ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new PalioException(e);
        }
    }

    /**
     * The stored classes must be on the classpath when read back. Otherwise ClassNotFoundException
     * surfaces as PalioException, which putParam logs and skips.
     */
    private static Object deserialize(byte[] data) throws PalioException {
        if (data == null) {
            return null;
        }
        try {
            final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            // The stream is closed whether readObject succeeds or throws.
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new PalioException(e);
        } catch (ClassNotFoundException e) {
            throw new PalioException(e);
        }
    }
}
