/*
 * Process-wide registry and startup driver for Palio instances. It keeps instances by name, a
 * default instance name, global listeners, the admin credentials and one shared GroupThread for
 * periodic method calls. startAllInstances starts the admin instance, then every instance element
 * of the main configuration, then each instance file from InstancesConfiguration, and finally
 * schedules a periodic Logger task. Callers later look instances up by name or by website, and
 * shutdownAllInstances closes them. The instances map and the known-name set are guarded by
 * locking on themselves, and the listener map by the class lock.
 */
package palio;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.w3c.dom.Element;

import palio.config.ConfigurationUtils;
import palio.listeners.DesignerService;
import palio.listeners.PalioListener;

import torn.omea.utils.JavaUtils;

public class PalioServer {
  public static final String ADMIN_INSTANCE_NAME = "_Admin";

  /**
   * A single scheduler sits behind registerMethod and unregisterMethod and is shared by every
   * caller, such as PBuffer's purge.
   */
  private static GroupThread masterThread = new GroupThread("MasterThread", 10*1000L, 1000L);

  public static void setContextPath(String contextPath) {
    // Only the first call takes effect; any later call throws, even with the same value.
    if(PalioServer.contextPath != null)
      throw new RuntimeException("ContextPath has been already initialized.");
    PalioServer.contextPath = contextPath;
  }
/**
 * Metoda zwracajaca wersje specyfikacji Palio, z ktora wspolpracuje aktualna wersja servera
 * @return Zwraca wersję specyfikacji
 */
  public static String getSpecificationVersion() {
    return Version.getSpecificationVersion();
  }

  public static void startAllInstances(Element rootConfiguration) {
    // zaladowanie klasy connectora HSQLDB, jesli jest dostepna
    try {
      // Loading the class runs its static initialisation; when the class is absent from the
      // classpath, startup simply goes on.
      Class.forName("palio.connectors.HSQLDBConnector");
    }
    catch (ClassNotFoundException ex) {
      // ignore
    }

    InstancesConfiguration.startAdminInstance();


    for (Element instance : ConfigurationUtils.getElements(rootConfiguration, "instance")) {
      try {
        // Catching Throwable per element keeps one broken instance from stopping the rest.
        InstancesConfiguration.startInstanceFromDOM(instance, instance.getAttribute("name"), "main configuration file");
      } catch (Throwable ex) {
        // blad jednej instancji nie przerywa startu pozostalych
        Logger.error("Error during creating instance "+instance.getAttribute("name"), ex);
      }
    }
    startInstancesForDirectory();

    // 10*60*1000 = 600000 ms, so memoryLogGC runs every ten minutes.
    registerMethod(Logger.class, "memoryLogGC", null, 10*60*1000L);
  }

  public static void startInstancesForDirectory() {
    for (File source : InstancesConfiguration.getAllFiles()) {
      String instanceName = InstancesConfiguration.getDefaultInstanceName(source);
      synchronized (knownInstances) {
        // add returns false for a name already seen, so repeated calls start each directory file's
        // instance at most once.
        if (!knownInstances.add(instanceName))
          continue;
      }
      try {
        InstancesConfiguration.startInstanceFromDOM(
            ConfigurationUtils.loadDocumentFromFile(source).getDocumentElement(), instanceName, source.getName());
      }
      catch (Throwable ex) { Logger.error("Error during creating instance "+instanceName, ex); }
    }
  }

  /**
   * Truncated to whole seconds; for example, 1234567 ms becomes 1234000 ms.
   */
  public static final Date StartedDate =
      new Date(1000L * (System.currentTimeMillis()/1000L));

  public static final String StartedStringDate =
      Utils.timeStampFormat2.format(StartedDate);

  public static final String serverName;
  public static final UserMessages userMessages = new UserMessages();

  private static String contextPath = null;
  private static String defaultInstance = null;
  private static final Set<String> knownInstances = new TreeSet<String>();
  private static final Map<String, Instance> instances = new HashMap<String, Instance>();
  private static final Map<String, PalioListener> globalListeners = new TreeMap<String, PalioListener>();
  private static final AtomicReference<DesignerService> defaultDesignerService =
      new AtomicReference<DesignerService>();

  static {
    String host = "localhost";
    try {
      // If the lookup fails, serverName stays localhost, so the final field is always assigned.
      host = InetAddress.getLocalHost().getHostName();
    } catch (Throwable ex) {
      Logger.error("Can't get server name", ex);
    }
    serverName = host;
  }

  /**
   * Zamyka wszystkie instancje
   */
  public static void shutdownAllInstances() {
    // Iterates a sorted copy that includes the admin instance, so close runs outside the instances
    // lock.
    for (String name : getInstanceNames(true)) {
      getInstance(name).close();
      Logger.info(new StringBuffer(56).append("Instance ").append(name).
                  append(" closed.").toString());
    }
  }

  static void registerInstance(Instance instance){
    synchronized (instances) {
      // Names are unique; a second instance with the same name is refused with
      // IllegalArgumentException.
      if (instances.containsKey(instance.getName()))
        throw new IllegalArgumentException("There is already instance "+instance.getName());
      instances.put(instance.getName(), instance);
    }
  }

  public static Instance getInstance(String name){
    // A null name means the default instance; an unknown name yields null.
    if (name==null)
      name = defaultInstance;
    Instance instance;
    synchronized (instances) {
      instance = instances.get(name);
    }
    return instance;
  }

  public static String getContextPath() {
    return PalioServer.contextPath;
  }

  public static void setDefaultInstance(String instance) {
    PalioServer.defaultInstance = instance;
    Logger.info("Setting default instance: "+instance);
  }

  public static String getDefaultInstance() {
    return PalioServer.defaultInstance;
  }

  public static String resolveInstanceName(String website) {
    synchronized (instances) {
      // Returns the first instance that defines the website. HashMap order is unspecified, so with
      // several matches the winner is not fixed. Without a match it falls back to the default
      // name, then the admin instance, then null.
      for(Map.Entry<String, Instance> instance : instances.entrySet()) {
        if (instance.getValue().hasWebsiteDefined(website))
          return instance.getKey();
      }
    }
    if (defaultInstance!=null)
      return defaultInstance;
    if (getInstance(ADMIN_INSTANCE_NAME)!=null)
      return ADMIN_INSTANCE_NAME;
    return null;
  }


  public static Set<String> getInstanceNames(boolean showAdminInstance) {
    Set<String> _instances;
    synchronized (instances) {
      // This is a sorted TreeSet copy, so the caller may change it without touching the registry.
      _instances = new TreeSet<String>(instances.keySet());
    }
    if (!showAdminInstance)
      _instances.remove(ADMIN_INSTANCE_NAME);
    return _instances;
  }

  public static DesignerService getDefaultDesignerService() {
    return defaultDesignerService.get();
  }

  /////////////////////////////////////////////////////////////////////
  // listeners

  public static synchronized void startGlobalListener(String name, Properties params) throws PalioException {
    try {
      // The class comes from the class property. It must implement PalioListener and offer a
      // (String, Properties) constructor.
      Class listenerClass = Class.forName(params.getProperty("class"));
      if (!(PalioListener.class.isAssignableFrom(listenerClass)))
        throw new PalioException(Messages.getLabel("Error.WrongListener"));
      Constructor<PalioListener> constructor = listenerClass.getConstructor(String.class, Properties.class);
      PalioListener listener = constructor.newInstance(name, params);
      globalListeners.put(name, listener);
      // compareAndSet from null makes the first DesignerService started the default; later ones do
      // not replace it while it is set.
      if (listener instanceof DesignerService)
        defaultDesignerService.compareAndSet(null, (DesignerService)listener);
    } catch (ClassNotFoundException e) {
      // A missing class gets its own message, and this clause must stay ahead of the generic
      // Exception clause to do so.
      throw new PalioException(Messages.getLabel("Error.NotFoundListener")+name);
    } catch (Exception e) {
      throw new PalioException(Messages.getLabel("Error.Listener")+name+": ", e);
    }
  }

  public static synchronized void shutdownGlobalListeners() {
    for (PalioListener listener : globalListeners.values()) {
      // Clears the default only if it is this listener, leaving any other value untouched.
      if (listener instanceof DesignerService)
        defaultDesignerService.compareAndSet((DesignerService)listener, null);
      listener.close();
    }
    globalListeners.clear();
  }

  public static void registerMethod(Object target, String methodName, Instance instance, long interval) {
    masterThread.registerMethod(target, methodName, instance, interval);
  }

  public static void unregisterMethod(Object target) {
    masterThread.unregisterMethod(target);
  }

  //////////////////////////////////////////////////////////////////////////

  private static String adminLogin = null;
  private static byte[] adminDigestPassword = null;
  private static String adminDigestAlgorithm = null;

  public static void setAdmin(String login, byte[] digestPassword, String digestAlgorithm) {
    adminLogin = login;
    adminDigestPassword = digestPassword;
    adminDigestAlgorithm = digestAlgorithm;
  }

  public static boolean authorizeAdmin(String login, String password) throws PalioException {
    // The login is checked first; a mismatch returns false without looking at the password.
    if (!JavaUtils.comparePasswords(login, adminLogin))
      return false;
    // With no digest algorithm, the stored bytes are compared with the raw password bytes.
    // Otherwise they are compared with the password digested by the named MessageDigest algorithm.
    // getBytes uses the platform default charset in both branches.
    if (JavaUtils.isEmpty(adminDigestAlgorithm)) {
      return JavaUtils.comparePasswords(adminDigestPassword, password.getBytes());
    } else {
      try {
        return JavaUtils.comparePasswords(adminDigestPassword, MessageDigest.getInstance(adminDigestAlgorithm).digest(password.getBytes()));
      } catch (NoSuchAlgorithmException e) {
        // An unknown algorithm name is reported as a PalioException, not as a failed login.
        throw new PalioException("No such security algorithm: " + adminDigestAlgorithm);
      }
    }
  }
}
