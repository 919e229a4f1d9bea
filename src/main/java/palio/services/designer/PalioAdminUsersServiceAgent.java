/*
 * Serves one request type, palio.admin-users.create, which inserts a row into ds_users through the
 * instance's Palio connector and replies with the new row id. The request is an Object array whose
 * slot 0 names the operation and whose slots 1 to 5 carry login, first name, last name, password
 * and description. After the insert, the code tells the designer server that the new user's object
 * id has changed and confirms that notice at once. Failures reach the caller as reply objects, not
 * as thrown exceptions.
 */
package palio.services.designer;

import java.sql.Date;
import java.util.Collections;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.util.Passwords;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;
import torn.omea.utils.JavaUtils;

/**
 * Serwis zarzdzajcy dodawaniem uytkownikow
 * panelu administracyjnego.
 */

public class PalioAdminUsersServiceAgent implements ServiceAgent
{
  //
  // Atrybuty:
  //

  private final Instance instance;
  private final SQLConnector connector;

  //
  // Konstruktory:
  //

  public PalioAdminUsersServiceAgent(Instance instance)
  {
    this.instance = instance;
    // The cast runs once at construction, so a Palio connector that is not an SQLConnector fails
    // here with ClassCastException.
    this.connector = (SQLConnector)instance.getPalioConnector();
  }

  //
  // Metody interfejsu ServiceAgent:
  //

  public void addNotificationListener(User user)
  {
  }

  public void removeNotificationListener(User user)
  {
  }

  public void handleCall(Object request, Call call) throws OmeaException
  {
    Object[] data = (Object[])request;

    if ("palio.admin-users.create".equals(data[0]))
    {
      try
      {
        // Slots 1 to 5 must be Strings in this order, or the cast throws before createUser runs.
        call.say(createUser((String)data[1], (String)data[2], (String)data[3], (String)data[4], (String)data[5]));
      }
      catch(PalioException e)
      {
        call.say(e.createTransportableException());
      }
    }
    else
    {
      // Any other operation name, including a null in slot 0, is answered with a PalioException
      // object instead of being thrown.
      call.say(new PalioException("Unknown request: "+request));
    }
  }

  //
  // Prywatne:
  //

  private Long createUser(String login, String firstName, String lastName, String password, String description) throws PalioException
  {
    // The id is drawn from sequence DS_USERS_S and concatenated into the SQL text; every other
    // value is bound to the ? markers in the order of the array below.
    Long id = connector.getSequence("DS_USERS_S");

    String query = "insert into ds_users(id, login, first_name, last_name, create_date, password, description, locked) values "+
                   "("+id+", ?, ?, ?, ?, ?, ?, 'N')";

    System.out.println(query);

    // An empty password is stored as an empty byte array, and otherwise it is masked by
    // Passwords.maskPassword for this instance; create_date is the current time as a
    // java.sql.Date.
    connector.write(
      query,
      new Object[]{
        login,
        firstName,
        lastName,
        new Date(System.currentTimeMillis()),
        !JavaUtils.isEmpty(password) ? Passwords.maskPassword(password, instance) : new byte[0],
        description
      }
    );

    // The notice names only the new user's object id in the designerUsers pool.
    DesignerServices.getPalioDesignerServer(instance).createExternalTransactionNotice(
      Collections.singleton(PalioMetaData.designerUsers().getObjectId(id)),
      null,
      null
    ).confirmNoticeDelivered();

    return id;
  }
}
