package palio.services.designer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;

import palio.Current;
import palio.ErrorFormatter;
import palio.Instance;
import palio.Logger;
import palio.PalioException;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;
import torn.omea.utils.Threads;

/**
 * Obsuga zada wykonania obiektu uytkownika. Moe by do uzywa
 * w dwoch trybach. W pierwszym zwraca obiektowi response w
 * postaci Stringa z wygenerowany w wyniku wykonania zadania HTML.
 * W drugim tworzony jest drugi wtek, zadanie wykonywane jest w tym wtku,
 * a wynik wysyayny do uytkownika powiadominiami.
 */

public class PalioExecutorServiceAgent implements ServiceAgent
{
  //
  // Atrybuty:
  //

  private final Instance instance;
  private final Server server;
  private final String serviceName;

  //
  // Konstruktor:
  //

  public PalioExecutorServiceAgent(Instance instance, Server server, String serviceName)
  {
    this.instance = instance;
    this.server = server;
    this.serviceName = serviceName;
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

  /**
   * A Long request runs synchronously. Any other request must be an Object[] with a Long object id
   * at index 0, or the cast throws.
   */
  public void handleCall(Object request, Call call) throws OmeaException
  {
    //
    // Tryb synchroniczny - zadanie jest wykonywane na tym
    // samym wtku, co otrzymanie call, a wynik tego wykonania
    // jest zwracany wywoujcemu.
    //

    if (request instanceof Long)
    {
      StringWriter response = new StringWriter(256);
      PrintWriter writer = new PrintWriter(response);
      Current current = new Current(instance, ErrorFormatter.HTML_STYLE);
      current.setWriter(writer);

      Instance.setCurrent(current);

      try
      {
        instance.getObject((Long)request).execute(null);
      }
      catch(Throwable error)
      {
        Throwable root = error;
        // Walks to the deepest cause. The self-reference check stops a cause that points to itself
        // from looping forever.
        while(root.getCause() != null && root.getCause() != root)
          root = root.getCause();

        // Only the root message is appended after the object's own output. A null message prints
        // "null".
        writer.println(root.getMessage());
      }
      finally
      {
        Instance.setCurrent(null);
      }

      // The writer is flushed before the buffer is read, so no output is lost.
      writer.flush();
      writer.close();

      call.say(response.toString());
    }

    //
    // Tryb asynchroniczny - tworzony jest osobny wtek, w
    // ktorym uruchamiany jest skrypt. Wywoujcy nie czeka na
    // wynik - jest on wysyany do uytkownika powiadomieniem po
    // zakoczeniu wykonania. Od razu wysyane jest jedynie potwierdzenie.
    //

    else
    {
      final Long objectId = (Long)((Object[])request)[0];
      // The caller is read while the call is being handled, because the result is later addressed
      // to this user.
      final User caller = call.getAuthorizedUser();

      Threads.startAsynchronous(
        "evvoTix - "+instance.getName()+" - jDesigner - Execution of object "+objectId,
        false,
        new Runnable()
        {
          public void run()
          {
            StringWriter response = new StringWriter(256);
            PrintWriter writer = new PrintWriter(response);
            Current current = new Current(instance, ErrorFormatter.HTML_STYLE);
            current.setWriter(writer);

            Instance.setCurrent(current);

            try
            {
              instance.getObject(objectId).execute(null);
            }
            catch(Throwable e)
            {
              // Unlike the synchronous mode, this prints the message of the top-level exception,
              // not of its root cause.
              writer.println(e.getMessage());
            }
            finally
            {
              Instance.setCurrent(null);
            }

            writer.flush();
            writer.close();

            try
            {
              server.sendToUser(
                serviceName,
                caller,
                new Object[]{objectId, response.toString()}
              );
            }
            catch(OmeaException e)
            {
              // A failed send is only logged. The caller has already been confirmed and receives
              // nothing more.
              Logger.getDesignerLogger().log(Level.SEVERE, "Cannot send results of object execution to user "+caller, e);
            }
          }
        }
      );

      // The confirmation goes back at once, possibly before the worker thread has run the object.
      call.say(CallParts.CONFIRMATION);
    }
  }
}
