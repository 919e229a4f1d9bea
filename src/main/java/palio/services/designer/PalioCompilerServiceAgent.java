/*
 * Compiles object source on request and answers with the compilation messages as a String array. A
 * request of type id, code and body compiles that single source, and a null request compiles every
 * object the connector returns. Evvotix messages reach the list through a custom ErrorFormatter
 * inside a Current that is the thread's current only while compiling. Groovy messages are added to
 * the same list directly. A PalioException is sent back instead of the list.
 */
package palio.services.designer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import palio.Current;
import palio.ErrorFormatter;
import palio.Instance;
import palio.Logger;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.compiler.PalioCompiler;
import palio.compiler.parser.Language;
import palio.pelements.PObject;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Serwis zwracajacy informacje o bledach kompilacji obietkow.
 */

public class PalioCompilerServiceAgent implements ServiceAgent
{
  //
  // Atrybuty:
  //

  private final Instance instance;

  //
  // Konstruktory:
  //

  public PalioCompilerServiceAgent(Instance instance)
  {
    super();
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

  public void handleCall(Object request, final Call call) throws OmeaException
  {
    // Declared final so the anonymous formatter can append to it; the Groovy branch and the
    // Throwable handler add to it too.
    final ArrayList<String> errors = new ArrayList<String>(1);

    try
    {
      Current current = new Current(instance, new ErrorFormatter()
        {
          public void writeError(PrintWriter out, String prefix, Object message)
          {
            // A null message records the prefix alone.
            if (message != null)
              errors.add(prefix+message);
            else
              errors.add(prefix);
          }
        }
      );

      // Output produced while compiling goes to a StringWriter that is never read.
      current.setWriter(new PrintWriter(new StringWriter()));

      // Set before compiling and reset to null in the finally below, so the thread keeps no
      // Current after the call.
      Instance.setCurrent(current);

      try
      {
        if (request != null)
        {
          Object[] data = (Object[])request;
          // A request not laid out as Long, String, String fails here with ClassCastException,
          // which the Throwable handler logs and returns as text.
          long typeID = (Long)data[0]; String code = (String)data[1]; String body = (String)data[2];

          // Families other than EVVOTIX and GROOVY compile nothing and add no message.
          switch(PObject.Type.getType(typeID).getFamily())
          {
            case EVVOTIX:
              PalioCompiler.compileTag(body, true);
              Language.getAndClearLocalTypes();
              break;
            case GROOVY:
              Exception e = instance.getGroovyEngine().getCompilationError(code, body);
              if (e != null)
                errors.add((e.getCause() != null ? e.getCause() : e).getMessage());
              break;
          }
        }
        else
        {
          for(PObject object : instance.getPalioConnector().getAllObjects())
          {
            long typeID = object.getLanguageTypeId(); String code = object.getCode(); String body = object.getTag();
            switch(PObject.Type.getType(typeID).getFamily())
            {
              case EVVOTIX:
                // Pushed for each object and popped in finally, so the context stack stays
                // balanced even when compileTag throws.
                current.addObjectExecutionContext(new ObjectExecutionContext(object, null));
                try
                {
                  PalioCompiler.compileTag(body, true);
                  Language.getAndClearLocalTypes();
                }
                finally
                {
                  current.removeObjectExecutionContext();
                }
                break;
              case GROOVY:
                Exception e = instance.getGroovyEngine().getCompilationError(code, body);
                if (e != null)
                  errors.add((e.getCause() != null ? e.getCause() : e).getMessage());
                break;
            }
          }
        }
      }
      finally
      {
        Instance.setCurrent(null);
      }
    }
    catch(PalioException e)
    {
      // Messages gathered before the exception are dropped; the caller receives only the
      // exception.
      call.say(e);
      return;
    }
    catch(Throwable th)
    {
      Logger.error(instance,  "Cannot execute object", th);
      // The throwable's text is appended after any messages already collected.
      errors.add(String.valueOf(th));
      call.say(errors.toArray(new String[errors.size()]));
      return;
    }

    call.say(errors.toArray(new String[errors.size()]));
  }
}
