/*
 * Maps the designer user and role tables onto the users and designer-roles pools through the given
 * SQLConnector, passing null where PalioDatabase passes its PalioMetaData instance.
 */
package palio.services.designer;

import palio.connectors.SQLConnector;
import palio.services.SQLConnectorDatabase;

import torn.omea.framework.server.sql.SQLTable;

public class PalioAdminDatabase extends SQLConnectorDatabase
{
  //
  // Konstruktory:
  //

  protected PalioAdminDatabase(SQLConnector connector)
  {
    super(null, connector);

    SQLTable users = addSimpleTable("users", "DS_USERS");
    users.generic("login");
    users.date("createDate", "create_date");
    users.generic("firstName", "first_name");
    users.generic("lastName", "last_name");
    users.generic("description");
    users.generic("locked");

    SQLTable roles = addSimpleTable("designer-roles", "DS_ROLES");
    // Each role row points to its user through the ds_user_id column.
    roles.mapReference("user", "ds_user_id");
    roles.generic("systemId", "system_id");
  }
}
