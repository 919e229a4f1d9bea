package palio.connectors;

import java.util.LinkedList;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import palio.PalioException;

/**
 * LDAP Connector.
 * <p>
 * <p>
 * Available methods:
 * <ul>
 * <li>list(String baseName)
 * <li>lookup(String name)
 * <li>bind(String name Object obj)
 * <li>rebind(String name, Object obj)
 * <li>unbind(String name)
 * <li>rename(String oldName, String newName)
 * <li>createSubcontext(String name)
 * <li>destroySubcontext(String name)
 * <li>getAttributes(String nameStr)
 * <li>getAttributes(String name, Object[] attrIds)
 * <li>modifyAttribute(String name, Long modOp, String attrName, String
 * attrValue)
 * <li>modifyAttributes(String name, Long modOp, Object[] modAttrs)
 * <li>search(String contextName, Object[] matchAttrNames, Object[]
 * matchAttrVals)
 * <li>search(String name, Object[] matchAttrs)
 * <li>search(String contextName, String filter, Long scope, Long countLimit,
 * Long timeLimit)
 * </ul>
 */
public class LDAPConnector extends PooledConnector {

  /**
   * JNDI factory class of the LDAP provider built into the JDK; setupEnv puts it into every
   * environment this connector builds.
   */
  public static final String CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory"; //NonNLS

  private final String principal;
  private final String credentials;
  /**
   * Template environment for every context this connector opens. JNDI never receives it directly;
   * each use copies it first.
   */
  Properties env;

  protected static boolean acceptsURL(String URL) {
    // ldap://server:port/o=example
    return (URL.startsWith("ldap://")); //NonNLS
  }

  /**
   * This constructor is needed to init the connector options.
   *
   * @param url        connection URL specified in the configuration file
   * @param properties LDAP options
   */
  public LDAPConnector(String url, Properties properties) {
    // The superclass stores url, which setupEnv reads below.
    super(url, properties);
    //options:
    principal = properties.getProperty("principal");
    // Both values must be set before setupEnv runs, because it picks the authentication mode from
    // principal.
    credentials = properties.getProperty("credentials");

    // This call must stay last: it needs url, principal and credentials already assigned.
    setupEnv();
  }

  /**
   * Opens one plain and one directory context from a copy of env. A non-null conn is an existing
   * pooled object and is re-initialised in place; a null conn means a new LDAPConnection is built.
   */
  @Override
  protected PooledConnection newConnection(PooledConnection conn) throws PalioException {
    Context ctx = null;
    DirContext dirCtx = null;
    try {
      // The copy keeps anything JNDI does to its environment away from the shared template.
      Properties e = new Properties();
      e.putAll(env);
      ctx = new InitialContext(e);
      dirCtx = new InitialDirContext(e);

      if (conn != null) {
        ((LDAPConnection) conn).init(ctx, dirCtx);
        return conn;
      } else {
        return (new LDAPConnection(this)).init(ctx, dirCtx);
      }
    } catch (NamingException e) {
      // The plain context may already be open when the directory context fails, so it is closed
      // before the error is reported.
      try {
        if (ctx != null)
          ctx.close();
      } catch (NamingException e1) {
        //ignore
      }
      // Failures while closing are ignored, so the original naming error is the one reported.
      throw getLogConfiguration().createException(e);
    }
  }

  /**
   * Checks both contexts by asking each for its full name. Any NamingException is reported as a
   * PalioException.
   */
  @Override
  protected void refreshConnection(PooledConnection connection) throws PalioException {
    try {
      ((LDAPConnection) connection).getContext().getNameInNamespace();
      ((LDAPConnection) connection).getDirContext().getNameInNamespace();
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    }
  }

  private void setupEnv() {
    env = new Properties();
    env.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY);
    env.put(Context.PROVIDER_URL, url);
    // With no principal the bind is anonymous, and credentials are never read.
    if (principal != null) {
      env.put(Context.SECURITY_AUTHENTICATION, "simple"); //NonNLS
      env.put(Context.SECURITY_PRINCIPAL, principal);
      // Properties rejects null values, so a principal without credentials throws
      // NullPointerException from the constructor.
      env.put(Context.SECURITY_CREDENTIALS, credentials);
    } else {
      env.put(Context.SECURITY_AUTHENTICATION, "none"); //NonNLS
    }
  }

  /**
   * Get address URL of given connection.
   *
   * @return connection address URL
   */
  public String getURL() {
    return url;
  }

  /**
   * Each call opens a new, unpooled context from a copy of env. The connector keeps no reference
   * to it, so closing it is the caller's job.
   */
  public Context getInitialContext() throws PalioException {
    try {
      Properties e = new Properties();
      e.putAll(env);
      return new InitialContext(e);
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    }
  }

  /**
   * Same as getInitialContext, but returns a directory context for attribute reads and searches.
   */
  public DirContext getInitialDirContext() throws PalioException {
    try {
      Properties e = new Properties();
      e.putAll(env);
      return new InitialDirContext(e);
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    }
  }

  // LDAP_OBJECT LDAP
  /**
   * List child nodes of the provided node(object). <br>
   * Use the empty string "" as a BaseName to list the root context.
   *
   * @param name node(object) name
   * @return node list
   */
  public LinkedList list(String name) throws PalioException {
    // Public entry point: it allows one reconnect and passes no connection, so the private
    // overload checks one out.
    return list(name, true, null);
  }

  // LDAP_OBJECT LDAP
  /**
   * List child nodes of the provided node(object). <br>
   * Use the empty string "" as a BaseName to list the root context.
   *
   * @param name         node(object) name
   * @param tryReconnect whether to retry after a communication failure
   * @param c            connection
   * @return node list
   */
  private LinkedList list(String name, boolean tryReconnect, LDAPConnection c) throws PalioException {
    // Every operation below follows this retry shape. On CommunicationException the connection
    // goes to reconnect and the call repeats once with tryReconnect false. A second communication
    // failure is then thrown, so recursion never goes deeper than one level.
    try {
      if (c == null) {
        c = (LDAPConnection) getConnection();
      }
      // An empty name lists the root of the context the URL points at. Each child becomes [name,
      // className], with the name relative to name.
      NamingEnumeration<NameClassPair> elements = c.getContext().list(name);
      LinkedList<Object[]> list = new LinkedList<>();
      while (elements.hasMore()) {
        NameClassPair nc = elements.next();
        list.add(new Object[]{nc.getName(), nc.getClassName()});
      }
      return list;
    } catch (javax.naming.CommunicationException ex) {
      // This is already the retry, so the error is thrown instead of retried again.
      if (!tryReconnect) throw getLogConfiguration().createException(ex);
      try {
        c = (LDAPConnection) reconnect(c, ex);
        // Passing the reconnected c makes the retry use it instead of checking out another
        // connection.
        return list(name, false, c);
      } catch (PalioException e) {
        // A retry that failed again on communication leaves c unusable, so it is closed. Other
        // failures leave it open.
        if (e.getCause() instanceof javax.naming.CommunicationException && c != null) {
          c.close();
        }
        throw e;
      }
    } catch (NamingException ex) {
      // Other naming errors, such as a missing entry or a bad name, are reported without a retry.
      throw getLogConfiguration().createException(ex);
    } finally {
      // Runs on every exit path, so the checked-out connection is always handed back through
      // putConnection.
      putConnection(c);
    }
  }


  // LDAP_OBJECT LDAP
  /**
   * Lookup the provided node(object).
   *
   * @param name node(object) name
   * @return node(object)
   */
  public Object lookup(String name) throws PalioException {
    // Public entry point with one reconnect allowed; the retry shape is the same as in list.
    return lookup(name, true, null);
  }

  // LDAP_OBJECT LDAP
  /**
   * Lookup the provided node(object).
   *
   * @param name         node(object) name
   * @param tryReconnect whether to retry after a communication failure
   * @param c            connection
   * @return node(object)
   */
  public Object lookup(String name, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) {
        c = (LDAPConnection) getConnection();
      }
      // The object comes straight from the provider and is not converted.
      return c.getContext().lookup(name);
    } catch (javax.naming.CommunicationException ex) {
      if (!tryReconnect) throw getLogConfiguration().createException(ex);
      try {
        c = (LDAPConnection) reconnect(c, ex);
        return lookup(name, false, c);
      } catch (PalioException e) {
        if (e.getCause() instanceof javax.naming.CommunicationException && c != null) {
          c.close();
        }
        throw e;
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // LDAP_OBJECT LDAP
  /**
   * Binds a name to an object. <br>
   * All intermediate contexts and the target context (that named by all but
   * terminal atomic component of the name) must already exist.
   *
   * @param name node(object) name
   * @param obj  node(object)
   */
  public void bind(String name, Object obj) throws PalioException {
    bind(name, obj, true, null);
  }

  // LDAP_OBJECT LDAP
  /**
   * Binds a name to an object.<br>
   * All intermediate contexts and the target context (that named by all but
   * terminal atomic component of the name) must already exist.
   *
   * @param name         node(object) name
   * @param obj          name(object)
   * @param tryReconnect whether to retry after a communication failure
   * @param c            connection
   */
  private void bind(String name, Object obj, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) {
        c = (LDAPConnection) getConnection();
      }
      // If name is already bound, JNDI throws NameAlreadyBoundException, which is reported through
      // the generic NamingException branch.
      c.getContext().bind(name, obj);
    } catch (javax.naming.CommunicationException ex) {
      if (!tryReconnect) throw getLogConfiguration().createException(ex);
      try {
        c = (LDAPConnection) reconnect(c, ex);
        bind(name, obj, false, c);
      } catch (PalioException e) {
        if (e.getCause() instanceof javax.naming.CommunicationException && c != null) {
          c.close();
        }
        throw e;
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // LDAP_OBJECT LDAP
  /**
   * Binds a name to an object, overwriting any existing binding. <br>
   * All intermediate contexts and the target context (that named by all but
   * terminal atomic component of the name) must already exist.
   * <p>
   * If the object is a <tt>DirContext</tt>, any existing attributes
   * associated with the name are replaced with those of the object. Otherwise,
   * any existing attributes associated with the name remain unchanged.
   *
   * @param name node(object) name
   * @param obj  node(object)
   */
  public void rebind(String name, Object obj) throws PalioException {
    rebind(name, obj, true, null);
  }

  // LDAP_OBJECT LDAP
  /**
   * Binds a name to an object, overwriting any existing binding. <br>
   * All intermediate contexts and the target context (that named by all but
   * terminal atomic component of the name) must already exist.
   * <p>
   * If the object is a <tt>DirContext</tt>, any existing attributes
   * associated with the name are replaced with those of the object. Otherwise,
   * any existing attributes associated with the name remain unchanged.
   *
   * @param name         node(object) name
   * @param obj          node(object)
   * @param tryReconnect whether to retry after a communication failure
   * @param c            connection
   */
  private void rebind(String name, Object obj, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) {
        c = (LDAPConnection) getConnection();
      }
      // Unlike bind, an existing binding is replaced instead of causing a failure.
      c.getContext().rebind(name, obj);
    } catch (javax.naming.CommunicationException ex) {
      if (!tryReconnect) throw getLogConfiguration().createException(ex);
      try {
        c = (LDAPConnection) reconnect(c, ex);
        rebind(name, obj, false, c);
      } catch (PalioException e) {
        if (e.getCause() instanceof javax.naming.CommunicationException && c != null) {
          c.close();
        }
        throw e;
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // LDAP_OBJECT LDAP
  /**
   * Unbundle name(object).<br>
   * All intermediate contexts and the target context (that named by all but
   * terminal atomic component of the name) must already exist.
   *
   * @param name node(object) name
   */
  public void unbind(String name) throws PalioException {
    unbind(name, true, null);
  }

  // LDAP_OBJECT LDAP
  /**
   * Unbundle name(object).<br>
   * All intermediate contexts and the target context (that named by all but
   * terminal atomic component of the name) must already exist.
   *
   * @param name         node(object) name
   * @param tryReconnect whether to retry after a communication failure
   * @param c            connection
   */
  private void unbind(String name, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) {
        c = (LDAPConnection) getConnection();
      }
      // JNDI unbind succeeds even when the terminal name is not bound, so repeating this call is
      // harmless.
      c.getContext().unbind(name);
    } catch (javax.naming.CommunicationException ex) {
      if (!tryReconnect) throw getLogConfiguration().createException(ex);
      try {
        c = (LDAPConnection) reconnect(c, ex);
        unbind(name, false, c);
      } catch (PalioException e) {
        if (e.getCause() instanceof javax.naming.CommunicationException && c != null) {
          c.close();
        }
        throw e;
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // LDAP_OBJECT LDAP
  /**
   * Rename name(object).<br>
   *
   * @param oldName node(object) name
   * @param newName node(object) name
   */
  public void rename(String oldName, String newName) throws PalioException {
    rename(oldName, newName, true, null);
  }

  // LDAP_OBJECT LDAP
  /**
   * Rename name(object).<br>
   *
   * @param oldName      old node(object) name
   * @param newName      new node(object) name
   * @param tryReconnect whether to retry after a communication failure
   * @param c            connection
   */
  private void rename(String oldName, String newName, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) {
        c = (LDAPConnection) getConnection();
      }
      // Fails with NameAlreadyBoundException if newName is already bound.
      c.getContext().rename(oldName, newName);
    } catch (javax.naming.CommunicationException ex) {
      if (!tryReconnect) throw getLogConfiguration().createException(ex);
      try {
        c = (LDAPConnection) reconnect(c, ex);
        rename(oldName, newName, false, c);
      } catch (PalioException e) {
        if (e.getCause() instanceof javax.naming.CommunicationException && c != null) {
          c.close();
        }
        throw e;
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // LDAP_OBJECT LDAP
  /**
   * Creates and binds new context with given name.<br>
   * All intermediate contexts and the target context (that named by all but
   * terminal atomic component of the name) must already exist.
   *
   * @param name new context name
   */
  public void createSubcontext(String name) throws PalioException {
    createSubcontext(name, true, null);
  }

  // LDAP_OBJECT LDAP
  /**
   * Creates and binds new context with given name.<br>
   * All intermediate contexts and the target context (that named by all but
   * terminal atomic component of the name) must already exist.
   *
   * @param name         new context name
   * @param tryReconnect whether to retry after a communication failure
   * @param c            connection
   */
  private void createSubcontext(String name, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) {
        c = (LDAPConnection) getConnection();
      }
      // The context JNDI returns is not used; callers reach the new entry by name.
      c.getContext().createSubcontext(name);
    } catch (javax.naming.CommunicationException ex) {
      if (!tryReconnect) throw getLogConfiguration().createException(ex);
      try {
        c = (LDAPConnection) reconnect(c, ex);
        createSubcontext(name, false, c);
      } catch (PalioException e) {
        if (e.getCause() instanceof javax.naming.CommunicationException && c != null) {
          c.close();
        }
        throw e;
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // LDAP_OBJECT LDAP
  /**
   * All intermediate and target context must already exist.
   *
   * @param name context name
   */
  public void destroySubcontext(String name) throws PalioException {
    destroySubcontext(name, true, null);
  }

  // LDAP_OBJECT LDAP
  /**
   * All intermediate and target context must already exist.
   *
   * @param name         context name
   * @param tryReconnect whether to retry after a communication failure
   * @param c            connection
   */
  private void destroySubcontext(String name, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) {
        c = (LDAPConnection) getConnection();
      }
      // Succeeds if name is not bound. Fails with ContextNotEmptyException if the context still
      // has children.
      c.getContext().destroySubcontext(name);
    } catch (javax.naming.CommunicationException ex) {
      if (!tryReconnect) throw getLogConfiguration().createException(ex);
      try {
        c = (LDAPConnection) reconnect(c, ex);
        destroySubcontext(name, false, c);
      } catch (PalioException e) {
        if (e.getCause() instanceof javax.naming.CommunicationException && c != null) {
          c.close();
        }
        throw e;
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // LDAP_OBJECT LDAP
  /**
   * Gets all attributes of a specified LDAP node (object).
   *
   * @param name LDAP node (object) name
   * @return attributes list
   */
  public LinkedList getAttributes(String name) throws PalioException {
    return getAttributes(name, true, null);
  }

  // LDAP_OBJECT LDAP
  /**
   * Gets all attributes of a specified LDAP node (object).
   *
   * @param name         LDAP node (object) name
   * @param tryReconnect whether to retry after a communication failure
   * @param c            connection
   * @return attributes list
   */
  private LinkedList getAttributes(String name, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) {
        c = (LDAPConnection) getConnection();
      }
      // Each attribute becomes [id, list of values as strings]. For example, objectClass with
      // values top and person yields ["objectClass", ["top", "person"]].
      Attributes answer = c.getDirContext().getAttributes(name);
      NamingEnumeration<? extends javax.naming.directory.Attribute> elements = answer.getAll();
      LinkedList<Object[]> resutlList = new LinkedList<>();
      while (elements.hasMore()) {
        javax.naming.directory.Attribute attrItem = elements.next();
        LinkedList<Object> tmpList = new LinkedList<>();
        NamingEnumeration<?> elementsVal = attrItem.getAll();
        while (elementsVal.hasMore()) {
          // Values go through toString, so a binary value becomes Java array text, not its bytes.
          tmpList.add(elementsVal.next().toString());
        }
        resutlList.add(new Object[]{attrItem.getID(), tmpList});
      }
      return resutlList;
    } catch (javax.naming.CommunicationException ex) {
      if (!tryReconnect) throw getLogConfiguration().createException(ex);
      try {
        c = (LDAPConnection) reconnect(c, ex);
        return getAttributes(name, false, c);
      } catch (PalioException e) {
        if (e.getCause() instanceof javax.naming.CommunicationException && c != null) {
          c.close();
        }
        throw e;
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // LDAP_OBJECT LDAP
  /**
   * Gets requested attributes of a specified LDAP node (object).
   *
   * @param name       LDAP node (object) name
   * @param _attrIds   requested attribute ID
   * @return attribute list
   */
  public LinkedList getAttributes(String name, Object[] _attrIds) throws PalioException {
    return getAttributes(name, _attrIds, true, null);
  }

  // LDAP_OBJECT LDAP
  /**
   * Gets requested attributes of a specified LDAP node (object).
   *
   * @param name         LDAP node (object) name
   * @param _attrIds     requested attribute ID
   * @param tryReconnect whether to retry after a communication failure
   * @param c            connection
   * @return attribute list
   */
  private LinkedList getAttributes(String name, Object[] _attrIds, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) {
        c = (LDAPConnection) getConnection();
      }
      // Every id must be a String, or a ClassCastException is thrown before the server is
      // contacted. A null array throws NullPointerException.
      String[] attrIds = new String[_attrIds.length];
      for (int i = 0; i < attrIds.length; i++) {
        attrIds[i] = (String) _attrIds[i];
      }
      // Ids the entry lacks are omitted from the answer, so the result can be shorter than
      // _attrIds.
      Attributes answer = c.getDirContext().getAttributes(name, attrIds);
      NamingEnumeration<? extends javax.naming.directory.Attribute> elements = answer.getAll();
      LinkedList<Object[]> resutlList = new LinkedList<>();
      while (elements.hasMore()) {
        javax.naming.directory.Attribute attrItem = elements.next();
        LinkedList<Object> tmpList = new LinkedList<>();
        NamingEnumeration<?> _elementsVal = attrItem.getAll();
        while (_elementsVal.hasMore()) {
          tmpList.add(_elementsVal.next().toString());
        }
        resutlList.add(new Object[]{attrItem.getID(), tmpList});
      }
      return resutlList;
    } catch (javax.naming.CommunicationException ex) {
      if (!tryReconnect) throw getLogConfiguration().createException(ex);
      try {
        c = (LDAPConnection) reconnect(c, ex);
        return getAttributes(name, _attrIds, false, c);
      } catch (PalioException e) {
        if (e.getCause() instanceof javax.naming.CommunicationException && c != null) {
          c.close();
        }
        throw e;
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // LDAP_OBJECT LDAP
  /**
   * Modyfikuj element.
   *
   * @param name        nazwa elementu
   * @param mode        typ modyfikacji
   * @param attrName    nazwa atrybutu
   * @param attrValue   wartosc atrybutu
   */
  public void modifyAttribute(String name, Long mode, String attrName, String attrValue) throws PalioException {
    modifyAttribute(name, mode, attrName, attrValue, true, null);
  }

  // LDAP_OBJECT LDAP
  /**
   * Modyfikuj element.
   *
   * @param name        nazwa elementu
   * @param mode        typ modyfikacji
   * @param attrName    nazwa atrybutu
   * @param attrValue   wartosc atrybutu
   * @param tryReconnect whether to retry after a communication failure
   * @param c            connection
   */
  private void modifyAttribute(String name, Long mode, String attrName, String attrValue, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) {
        c = (LDAPConnection) getConnection();
      }
      // true makes attribute ids case-insensitive.
      Attributes attrs = new BasicAttributes(true);
      // Only one value is sent, so a remove deletes just that value, not the whole attribute.
      attrs.put(attrName, attrValue);
      // mode is a DirContext modification op: 1 add, 2 replace, 3 remove. A null mode throws
      // NullPointerException here. For example, mode 2 with "description" and "x" leaves "x" as
      // the only description value.
      c.getDirContext().modifyAttributes(name, mode.intValue(), attrs);
    } catch (javax.naming.CommunicationException ex) {
      if (!tryReconnect) throw getLogConfiguration().createException(ex);
      try {
        c = (LDAPConnection) reconnect(c, ex);
        modifyAttribute(name, mode, attrName, attrValue, false, c);
      } catch (PalioException e) {
        if (e.getCause() instanceof javax.naming.CommunicationException && c != null) {
          c.close();
        }
        throw e;
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // LDAP_OBJECT LDAP
  /**
   * Modifyj atrybuty.
   *
   * @param name        nazwa elementu
   * @param mode        typ modyfikacji
   * @param attrs       atrybuty do zmiany
   */
  public void modifyAttributes(String name, Long mode, Object[] attrs) throws PalioException {
    modifyAttributes(name, mode, attrs, true, null);
  }

  // LDAP_OBJECT LDAP
  /**
   * Modifyj atrybuty.
   *
   * @param name        nazwa elementu
   * @param mode        typ modyfikacji
   * @param attrs       atrybuty do zmiany
   * @param tryReconnect whether to retry after a communication failure
   * @param c            connection
   */
  private void modifyAttributes(String name, Long mode, Object[] attrs, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) {
        c = (LDAPConnection) getConnection();
      }
      // Unlike modifyAttribute, ids here are case-sensitive, so "cn" and "CN" are two separate
      // attributes.
      Attributes _attrs = new BasicAttributes();
      for (int i = 0; i < attrs.length; i++) {
        // Each element must be an Object[] with at least [name, value]. If a name repeats, the
        // later pair replaces the earlier one.
        Object[] item = (Object[]) attrs[i];
        _attrs.put((String) item[0], item[1]);
      }
      // All pairs go in one request with the same mode, so every attribute is added, replaced or
      // removed alike.
      c.getDirContext().modifyAttributes(name, mode.intValue(), _attrs);
    } catch (javax.naming.CommunicationException ex) {
      if (!tryReconnect) throw getLogConfiguration().createException(ex);
      try {
        c = (LDAPConnection) reconnect(c, ex);
        modifyAttributes(name, mode, attrs, false, c);
      } catch (PalioException e) {
        if (e.getCause() instanceof javax.naming.CommunicationException && c != null) {
          c.close();
        }
        throw e;
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // LDAP_OBJECT LDAP
  /**
   * szukaj w katalogu
   *
   * @param contextName    nazwa elementu
   * @param attrsNames     nazwy atrybutow
   * @param attrsValues    wartosci atrybutow
   * @return nazwy znalezionych elementow
   */
  @Deprecated
  @SuppressWarnings("unchecked")
  public LinkedList search(String contextName, Object[] attrsNames, Object[] attrsValues) throws PalioException {
    // The connection is checked out before validation, so finally returns it even when the lengths
    // differ. This variant never reconnects; communication errors are reported like any naming
    // error.
    LDAPConnection c = (LDAPConnection) getConnection();
    try {
      try {
        // matchAttrsNames.length == matchAttrsValues.length
        if (attrsNames.length != attrsValues.length)
          throw getLogConfiguration().createException(new Exception("Liczba atrybutów różna od liczby wartości"));
        Attributes matchAttrs = new BasicAttributes(true);
        for (int i = 0; i < attrsNames.length; i++) {
          // Names match case-insensitively because of the true above. A repeated name keeps only
          // its last value.
          matchAttrs.put(attrsNames[i].toString(), attrsValues[i]);
        }
        LinkedList resutlList = new LinkedList();
        // Returns names relative to contextName, not full names, and no attributes.
        NamingEnumeration _elements = c.getDirContext().search(contextName, matchAttrs);
        while (_elements.hasMore()) {
          SearchResult _item = (SearchResult) _elements.next();
          resutlList.add(_item.getName());
        }
        return resutlList;
      } catch (NamingException ex) {
        throw getLogConfiguration().createException(ex);
      }
    } finally {
      putConnection(c);
    }
  }

  /**
   * szukaj w katalogu
   *
   * @param contextName    nazwa elementu
   * @param attributes     pary [nazwa atrybutu, wartosc]
   * @return nazwy znalezionych elementow
   */
  @SuppressWarnings("unchecked")
  public LinkedList search(String contextName, Object[] attributes) throws PalioException {
    // Public entry point with one reconnect allowed.
    return search(contextName, attributes, true, null);
  }

  /**
   * szukaj w katalogu
   *
   * @param contextName    nazwa elementu
   * @param attributes     pary [nazwa atrybutu, wartosc]
   * @param tryReconnect whether to retry after a communication failure
   * @param c            connection
   * @return nazwy znalezionych elementow
   */
  @SuppressWarnings("unchecked")
  private LinkedList search(String contextName, Object[] attributes, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) {
        c = (LDAPConnection) getConnection();
      }
      Attributes matchAttrs = new BasicAttributes(true);
      for (int i = 0; i < attributes.length; i++) {
        // Each element is [name, value]. A null value makes an attribute with no values, which
        // matches any entry that has that attribute. For example, [["mail", null]] finds every
        // entry under contextName that has mail.
        Object[] attr = (Object[]) attributes[i];
        matchAttrs.put(attr[1] == null ? new BasicAttribute(attr[0].toString()) : new BasicAttribute(attr[0].toString(), attr[1]));
      }
      LinkedList resutlList = new LinkedList();
      NamingEnumeration _elements = c.getDirContext().search(contextName, matchAttrs);
      while (_elements.hasMore()) {
        SearchResult _item = (SearchResult) _elements.next();
        // Only names relative to contextName are collected.
        resutlList.add(_item.getName());
      }
      return resutlList;
    } catch (javax.naming.CommunicationException ex) {
      if (!tryReconnect) throw getLogConfiguration().createException(ex);
      try {
        c = (LDAPConnection) reconnect(c, ex);
        return search(contextName, attributes, false, c);
      } catch (PalioException e) {
        if (e.getCause() instanceof javax.naming.CommunicationException && c != null) {
          c.close();
        }
        throw e;
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  /**
   * Szukaj w katalogu.
   *
   * @param contextName kontekst
   * @param filter      FILTR
   * @param scope       Przeszukiwanie rekursywne typ, możliwieprzyjmuje wartość
   *                    null
   * @param countLimit  limit zwracanych elementów, możliwie przyjmuje wartość
   *                    null
   * @param timeLimit   limit czasowy zwracania wyników (ms*), możliwie przyjmuje
   *                    wartość null
   * @return wyniki
   */
  @SuppressWarnings("unchecked")
  public LinkedList search(String contextName, String filter, Long scope, Long countLimit, Long timeLimit) throws PalioException {
    // scope, countLimit and timeLimit may each be null to keep the SearchControls defaults.
    return search(contextName, filter, scope, countLimit, timeLimit, true, null);
  }

  /**
   * Szukaj w katalogu.
   *
   * @param contextName kontekst
   * @param filter      FILTR
   * @param scope       Przeszukiwanie rekursywne typ, możliwieprzyjmuje wartość
   *                    null
   * @param countLimit  limit zwracanych elementów, możliwie przyjmuje wartość
   *                    null
   * @param timeLimit   limit czasowy zwracania wyników (ms*), możliwie przyjmuje
   *                    wartość null
   * @param tryReconnect whether to retry after a communication failure
   * @param c            connection
   * @return wyniki
   */
  @SuppressWarnings("unchecked")
  public LinkedList search(String contextName, String filter, Long scope, Long countLimit, Long timeLimit, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) {
        c = (LDAPConnection) getConnection();
      }
      SearchControls ctls = new SearchControls();
      // The default scope is one level, meaning direct children only. Values: 0 the named object
      // only, 1 one level, 2 the whole subtree.
      if (scope != null) ctls.setSearchScope(scope.intValue());
      // Null or 0 means no count limit. Going over a set limit raises SizeLimitExceededException
      // during iteration; it reaches the NamingException branch and no partial list is returned.
      if (countLimit != null) ctls.setCountLimit(countLimit);
      // The limit is in milliseconds, so 5000 is five seconds. Null or 0 waits without limit.
      // intValue truncates values above Integer.MAX_VALUE.
      if (timeLimit != null) ctls.setTimeLimit(timeLimit.intValue());

      LinkedList resutlList = new LinkedList();
      // filter is an LDAP filter string such as (objectClass=person) and is passed through
      // unchanged.
      NamingEnumeration _elements = c.getDirContext().search(contextName, filter, ctls);
      while (_elements.hasMore()) {
        SearchResult _item = (SearchResult) _elements.next();
        // Default controls fetch all attributes, but only the relative names are kept.
        resutlList.add(_item.getName());
      }
      return resutlList;
    } catch (javax.naming.CommunicationException ex) {
      if (!tryReconnect) throw getLogConfiguration().createException(ex);
        try {
          c = (LDAPConnection) reconnect(c, ex);
          return search(contextName, filter, scope, countLimit, timeLimit, false, c);
        } catch (PalioException e) {
          if (e.getCause() instanceof javax.naming.CommunicationException && c != null) {
            c.close();
          }
          throw e;
        }
      } catch (NamingException ex) {
        throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }
}
