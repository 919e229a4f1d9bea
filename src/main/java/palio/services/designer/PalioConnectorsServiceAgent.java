/*
 * Gives designer clients read access to the instance's SQL connectors. An Object[] request runs a
 * query on one named connector and replies with a window of its result. Any other request replies
 * with a map of every SQL connector's name to its implementation class name. Query failures come
 * back as transportable exceptions.
 */
package palio.services.designer;

import java.util.HashMap;
import java.util.Map;

import palio.Instance;
import palio.PalioException;
import palio.connectors.Connector;
import palio.connectors.SQLConnector;
import palio.connectors.SQLQueryResult;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Agent obsugi serwisu obsugujacego dostp do poczone
 * coneketorw do Designera progranicowany do operacji SELECT.
 */

public class PalioConnectorsServiceAgent implements ServiceAgent
{
  //
  // Atrybuty:
  //

  private final Instance instance;

  //
  // Konstruktory:
  //

  public PalioConnectorsServiceAgent(Instance instance)
  {
    this.instance = instance;
  }

  //
  // Metody ServiceAgent:
  //

  public void addNotificationListener(User user)
  {
  }

  public void removeNotificationListener(User user)
  {
  }

  public void handleCall(Object request, Call call) throws OmeaException
  {
    if (request instanceof Object[])
    {
      Object[] data = (Object[])request;

      // Slot layout: connector name, query text, start offset as Long, row count as Integer; wrong
      // types or a short array throw here, outside the try.
      String connector = (String)data[0];
      String query = (String)data[1];
      long start = (Long)data[2];
      int count = (Integer)data[3];

      try
      {
        // A named connector that is not an SQLConnector fails this cast with ClassCastException,
        // which the catch below does not handle.
        SQLQueryResult result =
          ((SQLConnector)instance.getConnector(connector))
            .read(query, start, count);

        call.say(result);
      }
      catch(PalioException e)
      {
        call.say(e.createTransportableException());
      }
    }
    else
    {
      Map connectors = instance.getConnectors();
      Map<String, String> result = new HashMap<String, String>(connectors.size());
      // Non-SQL connectors are skipped; connectors sharing a name keep only the last one visited.
      for(Object o : connectors.values())
      {
        if (o instanceof SQLConnector)
        {
          Connector connector = (Connector)o;
          result.put(connector.getName(), connector.getClass().getName());
        }
      }

      call.say(result);
    }
  }
}
