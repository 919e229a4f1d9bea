/*
 * Collects user-facing messages of three severities in the order they were added, with errors
 * optionally carrying a throwable, and renders them as an HTML list. Static accessors return
 * either the server-wide collector or the one registered for an instance name. Callers fill a
 * collector through the add methods, then read it through a view that cannot be modified or write
 * it with print.
 */
package palio;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class UserMessages {

  public static UserMessages server()
  {
    return PalioServer.userMessages;
  }

  public static UserMessages instance(final Instance instance)
  {
    return Instance.userInformation.get(instance.getName());
  }

  public static UserMessages instance(final String instance)
  {
    return Instance.userInformation.get(instance);
  }

  public static enum Type {
    INFO, WARNING, ERROR
  }

  public class Message {
    private final Type type;
    private final String message;
    private final Throwable exception;

    private Message(final Type type, final String message, final Throwable ex)
    {
      this.type = type;
      this.message = message;
      this.exception = ex;
    }

    public Type getType()
    {
      return type;
    }

    public String getMessage()
    {
      return message;
    }

    public Throwable getException()
    {
      return exception;
    }
  }

  /**
   * Insertion order is kept, so print shows messages in the order they were added.
   */
  private final List<Message> messages = new LinkedList<Message>();

  /**
   * An unmodifiable view over messages rather than a copy, so it shows later additions while
   * callers cannot change the list through it.
   */
  private final List<Message> readOnlyMessages = Collections.unmodifiableList(messages);

  public void addInfo(final String info)
  {
    messages.add(new Message(Type.INFO, info, null));
  }

  public void addWarning(final String warning)
  {
    messages.add(new Message(Type.WARNING, warning, null));
  }

  public void addError(final String error)
  {
    messages.add(new Message(Type.ERROR, error, null));
  }

  public void addError(final String error, final Throwable exception)
  {
    messages.add(new Message(Type.ERROR, error, exception));
  }

  public List<Message> getMessages()
  {
    return readOnlyMessages;
  }

  /**
   * With allDetails false only ERROR messages are written, without stack traces; with true every
   * message is written, plus a stack trace where one is attached.
   */
  public void print(final PrintWriter out, final String header, final boolean allDetails)
  {
    // Decides before any output whether anything will be shown, so the header and empty list are
    // never written alone, e.g. a collector holding only warnings prints nothing in summary mode.
    if (!allDetails)
    {
      boolean found = false;
      for (final Message message : messages)
        if (message.getType() == Type.ERROR)
        {
          found = true;
          break;
        }
      if (!found)
        return;
    }
    else
      if (messages.isEmpty())
        return;

    out.print("<b>");
    out.print(header);
    out.print("</b><ul>");
    for (final Message message : messages)
    {
      // Summary mode skips INFO and WARNING entries here; the earlier scan guarantees at least one
      // ERROR remains.
      if (!allDetails && message.getType() != Type.ERROR)
        continue;

      out.print("<li><b>");
      out.print(message.getType());
      out.print("</b>: ");
      out.print(message.getMessage());

      final Throwable exception = message.getException();
      // The attached throwable is printed only in full-detail mode, even for ERROR messages.
      if (allDetails && exception != null)
      {
        ErrorFormatter.printStackTrace(out, exception);
      }
      out.print("</li>");
    }
    out.print("</ul><br/>");
  }
}
