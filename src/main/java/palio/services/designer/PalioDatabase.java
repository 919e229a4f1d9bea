/*
 * Builds the designer's relational mapping by binding each Palio repository table to a
 * PalioMetaData pool and mapping its columns to named attributes. Most tables go through
 * addSimpleTable. The join tables and the globals table are built by hand so that they can take a
 * pair identity or a name identity. P_OBJECTS and p_media are each mapped twice, so that their
 * large content columns sit in separate pools that share the row ID. The DS_ tables cover designer
 * users, roles, user-type links, patches and history.
 */
package palio.services.designer;

import palio.connectors.SQLConnector;
import palio.services.SQLConnectorDatabase;

import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.server.sql.SQLTable;

public class PalioDatabase extends SQLConnectorDatabase
{
  //
  // Konstruktory:
  //

  public PalioDatabase(SQLConnector connector)
  {
    super(PalioMetaData.getInstance(), connector);

    SQLTable types = addSimpleTable("types", "P_TREE_TYPES");
    types.generic("name");
    types.generic("description");
    types.generic("code");
    types.mapReference("parent", "parent_id");

    SQLTable pages = addSimpleTable("pages", "P_PAGES");
    pages.generic("name");
    pages.generic("code");
    pages.mapReference("type", "p_tree_type_id");
    pages.mapReference("body", "p_object_id_body");
    pages.mapReference("header", "p_object_id_header");
    pages.mapReference("mimeType", "p_mime_type_id");
    pages.generic("protected", "IS_PROTECTED");
    pages.generic("noChecksum", "NO_CHECKSUM");
    pages.generic("binary", "IS_BINARY");
    // The attribute name and its column differ here: noRefresh is stored in REQ_UNIQUE_ID.
    pages.generic("noRefresh", "REQ_UNIQUE_ID");
    pages.generic("langCategoryCode", "LANG_CATEGORY_CODE");
    pages.timestamp("created", "CREATED");
    pages.timestamp("lastUpdated", "LAST_UPDATED");

    SQLTable objectTypes = addSimpleTable("object-types", "P_OBJECT_TYPES");
    objectTypes.generic("name");

    SQLTable objects = addSimpleTable("objects", "P_OBJECTS");
    objects.generic("name");
    objects.generic("code");
    objects.generic("description");
    objects.generic("compatible");
    objects.generic("compression");
    objects.timestamp("created", "CREATED");
    objects.timestamp("lastUpdated", "LAST_UPDATED");
    objects.mapReference("type", "P_TREE_TYPE_ID");
    // Both this tag phantom and the master phantom of the object tags pool map the ID column, so
    // an object and its tag entry share one P_OBJECTS row while the objects pool never maps the
    // tag column.
    objects.mapPhantom("tag", "ID");
    objects.mapReference("object-type", "TYPE_ID");

    // The second mapping of P_OBJECTS exposes only the tag column, as large text.
    SQLTable tags = addSimpleTable("object tags", "P_OBJECTS");
    tags.largeText("content", "tag");
    tags.mapPhantom("master", "ID");

    SQLTable mimeTypes = addSimpleTable("mime types", "p_mime_types");
    mimeTypes.generic("name");
    mimeTypes.generic("value");

    SQLTable media = addSimpleTable("media", "p_media");
    media.generic("name");
    media.generic("code");
    media.generic("fileName", "file_name");
    media.generic("description");
    media.timestamp("lastUpdated", "LAST_UPDATED");
    media.generic("docSize", "DOC_SIZE");
    media.generic("noChecksum", "NO_CHECKSUM");
    media.mapReference("type", "P_TREE_TYPE_ID");
    media.mapReference("mimeType", "p_mime_type_id");
    // This works the same way as the objects table: the binary content column is reached only
    // through the media contents pool, joined by the shared ID.
    media.mapPhantom("content", "ID");

    SQLTable mediaContents = addSimpleTable("media contents", "p_media");
    mediaContents.largeBytes("content", "content");
    mediaContents.mapPhantom("master", "ID");

    SQLTable privs = addSimpleTable("privs", "p_privs");
    privs.generic("name");
    privs.generic("description");
    privs.generic("code");
    privs.mapReference("type", "p_tree_type_id");

    // Join tables are added by hand because each row is identified by its pair of foreign keys;
    // the pool is looked up by name in the metadata.
    SQLTable pagesPrivs = new SQLTable(metadata.getPool("pages privs"), "p_pages_privs");
    addTable(pagesPrivs);
    pagesPrivs.mapPairIdentity("page", "p_page_id", "priv", "p_priv_id");

    SQLTable roles = addSimpleTable("roles", "p_roles");
    roles.generic("name");
    roles.generic("displayName", "display_name");
    roles.generic("description");

    SQLTable privsRoles = new SQLTable(metadata.getPool("privs roles"), "p_privs_roles");
    addTable(privsRoles);
    privsRoles.mapPairIdentity("priv", "p_priv_id", "role", "p_role_id");

    SQLTable groups = addSimpleTable("tasks-groups", "P_TASK_GROUPS");
    groups.generic("description");
    groups.generic("name");

    SQLTable tasks = addSimpleTable("tasks", "P_TASKS");
    tasks.generic("name");
    tasks.generic("active");
    tasks.generic("period");
    tasks.generic("priority");
    tasks.generic("description");
    tasks.mapReference("object", "object_id");
    tasks.mapReference("group", "group_id");
    tasks.timestamp("startDate", "start_date");

    SQLTable globals = new SQLTable(metadata.getPool("globals"), "P_GLOBAL_PARAMS");
    addTable(globals);

    // Globals are keyed by name, and the key handler comes from the key class of the globals pool,
    // which must be a SimplePool or the cast throws.
    globals.mapSimpleIdentity("name", handler_generic(((SimplePool)metadata.getPool("globals")).getKeyClass()));

    globals.generic("value");
    globals.generic("default_value");
    globals.generic("description");

    SQLTable patches = addSimpleTable("patches", "DS_PATCHES");
    patches.generic("name");
    patches.generic("description");
    patches.mapReference("parent","parent_id");
    patches.timestamp("startDate", "start_date");
    patches.timestamp("endDate", "end_date");

    // This is the same DS_USERS and DS_ROLES mapping as in PalioAdminDatabase, here under the pool
    // name designer-users and bound to this metadata.
    SQLTable users = addSimpleTable("designer-users", "DS_USERS");
    users.generic("login");
    users.date("createDate", "create_date");
    users.generic("firstName", "first_name");
    users.generic("lastName", "last_name");
    users.generic("description");
    users.generic("locked");

    SQLTable designerRoles = addSimpleTable("designer-roles", "DS_ROLES");
    designerRoles.mapReference("user", "ds_user_id");
    designerRoles.generic("systemId", "system_id");

    SQLTable designerUsersTypes = new SQLTable(metadata.getPool("designer-users-types"), "DS_USERS_TYPES");
    addTable(designerUsersTypes);
    // Links designer users to tree types, one row per user and type pair.
    designerUsersTypes.mapPairIdentity("user", "DS_USER_ID", "type", "P_TREE_TYPE_ID");

    SQLTable history = addSimpleTable("designer-history", "DS_HISTORY");
    // The pool name and object id are held as plain values rather than references, so one history
    // table can name objects from any pool.
    history.generic("objectPool", "object_pool");
    history.generic("objectID", "object_id");
    history.generic("operationType", "OPERATION_TYPE");
    history.timestamp("operationDate", "OPERATION_DATE");
    history.mapReference("patch", "PATCH_ID");
    history.mapReference("user", "USER_ID");
  }
}
