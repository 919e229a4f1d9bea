/*
 * Designer listener on port 5465 by default, which reads an optional version property into a
 * LATEST or STABLE choice and registers the standard, common and designer services on the server.
 * A login first checks instance administrator credentials. It then checks an in-memory cache of
 * masked passwords and users, and on a miss it queries ds_users and ds_roles to build a
 * DesignerUser and cache it. A cached password that does not match is evicted before the database
 * check.
 */
package palio.listeners;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

import palio.Instance;
import palio.PalioException;
import palio.resources.PResources;
import palio.services.AbstractServiceProvider;
import palio.services.CommonsServices;
import palio.services.designer.DesignerServices;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;
import palio.util.Passwords;

import torn.omea.net.GenericServer;
import torn.omea.utils.JavaUtils;

/**
 * Instance Designer service provider.
 * It allows to login as designer, or administrator of instance.
 * <p/>
 * User authorization is performed by using cache authorization.
 * If checking of user's password is successful, then <code>DesignerUser</code>
 * is created and stored in cache.
 *
 * @see AbstractServiceProvider.AbstractAuthorizationPerformer
 * @see DesignerUser
 * @see AdminUser
 */
public final class DesignerService extends AbstractServiceProvider {

  public enum UseVersion {
    LATEST("latest"),
    STABLE("stable");

    private final String name;

    UseVersion(String name) { this.name = name; }

    public String getName() { return name; }
  }

  @Override
  public int getDefaultPort() { return 5465; }

  /**
   * Null when the property is absent, empty, or neither name. The match ignores case: "Stable"
   * becomes "stable" and gives STABLE, while "beta" gives null.
   */
  private final UseVersion useVersion;

  public UseVersion getUseVersion() { return useVersion; }

  public DesignerService(String listener,
                         Properties properties) throws PalioException {
    this(listener, null, properties);
  }

  public DesignerService(String listener, Instance instance,
                         Properties properties) throws PalioException {
    super(listener, instance, properties);

    String version = properties.getProperty("version");
    if (!JavaUtils.isEmpty(version)) {
      version = version.toLowerCase();
      if (version.equals(UseVersion.LATEST.getName()))
        useVersion = UseVersion.LATEST;
      else if (version.equals(UseVersion.STABLE.getName()))
        useVersion = UseVersion.STABLE;
      else
        useVersion = null;
    }
    else
      useVersion = null;
  }

  @Override
  protected AbstractAuthorizationPerformer createAuthorizationPerformer(Instance instance) {
    return new DesignerAuthorizationPerformer(instance);
  }

  private class DesignerAuthorizationPerformer extends AbstractAuthorizationPerformer {
    /**
     * Both maps are keyed by login and are only touched while holding this performer's lock, so a
     * password entry and its user entry are added and removed together.
     */
    private final HashMap passwordCache;
    private final HashMap userCache;

    public DesignerAuthorizationPerformer(Instance instance) {
      super(instance);

      passwordCache = new HashMap();
      userCache = new HashMap();
    }

    @Override
    public PalioUser loginIntoService(final Object[] data) throws PalioException {
      final String login = (String) data[1];
      final String _password = (String) data[2];

      // The raw password is checked for administrators, who bypass the cache and the locked flag
      // and get a new AdminUser on each login.
      if (instance.isAdminUser(login, _password))
        return new AdminUser(login, instance.getName());

      // The password is masked once, so the same bytes are compared against the cache and the
      // stored column, and the masked form is what gets cached.
      final byte[] password = Passwords.maskPassword(_password, instance);

      DesignerUser passed = null;
      // Only the cache check holds the lock, so the database reads below run outside it and
      // concurrent logins are not serialized on them.
      synchronized (this) { // Checking user in cache
        if (passwordCache.containsKey(login)) { // User present in auth. cache
          // A cache hit returns the stored user without re-reading the locked flag or the roles.
          if (JavaUtils.comparePasswords(password, (byte[]) passwordCache.get(login))) { // Passwords OK
            passed = (DesignerUser) userCache.get(login);
          }
          else { // Password in cache is incorrect, delete it.
            // After eviction, control falls through to the database check, so a password changed
            // in the table is picked up on the next attempt.
            userCache.remove(login);
            passwordCache.remove(login);
          }
        }
      }

      if (passed == null) { // User not present in password cache, check in database
        // Quotes in the login are doubled so it stays a single SQL literal
        final Object[] line = instance.getPalioConnector().
                readLine("select id, password, first_name, last_name, locked " +
                        "from ds_users where login='" + String.valueOf(login).replace("'", "''") + '\'');

        // No matching row leaves passed null, which ends in the wrong-user error. Columns follow
        // the select order: id, password, first name, last name, locked.
        if (line != null && line.length != 0) {
          assert (line.length == 5);

          // Compare provided and stored passwords
          final byte[] expected = (byte[]) line[1];
          // A wrong password caches nothing and leaves passed null.
          if (JavaUtils.comparePasswords(password, expected)) { // Password matches

            // The locked flag is checked only after the password matches, and a locked user is
            // never cached, so each attempt queries the database again.
            if ("Y".equals(line[4]))
              throw new PalioException(PResources.get("services/user-locked"));

            // Each returned row's first column becomes one role name; two role rows give a
            // two-element array.
            final LinkedList roles = instance.getPalioConnector().
                    read("select system_id from ds_roles where ds_user_id = " + line[0]);
            final String[] _roles = new String[roles.size()];
            int index = 0;
            for (final Object o : roles) {
              final Object[] row = (Object[]) o;
              _roles[index++] = (String) row[0];
            }

            // Both puts happen in one locked block, so no other thread sees a password cached
            // without its user.
            synchronized (this) {
              passwordCache.put(login, password);
              userCache.put(login, passed = new DesignerUser((Long) line[0], login,
                      instance.getName(), Passwords.userName((String) line[2], (String) line[3]), _roles));
            }
          }
        }
      }

      // Unknown logins and wrong passwords get the same message.
      if (passed == null)
        throw new PalioException(PResources.get("services/wrong-user-or-password"));

      return passed;
    }

    /**
     * After clearing, every user's next login goes back to the database.
     */
    @Override
    public synchronized void clearCache() {
      passwordCache.clear();
      userCache.clear();
    }
  }

  /**
   * Standard utilities and the common services are installed before the designer services. Of the
   * designer installers, only install_designerSQL is given this provider.
   */
  @Override
  protected void enableAllServices(GenericServer server) {
    // Enable standard utilities
    server.enableStandardUtilities();
    // Commons
    CommonsServices.install_commons(server, this);

    // Install all services from DesignerServices
    DesignerServices.install_adminUsers(server); // Admin users
    DesignerServices.install_adminExport(server); // Instance export

    DesignerServices.install_versionControl(server);
    DesignerServices.install_designerSQL(server, this);
    DesignerServices.install_instance(server);
    DesignerServices.install_designerModules(server);
    DesignerServices.install_designerModuleInvoker(server);
    DesignerServices.install_designerClasses(server);
    DesignerServices.install_designerCompiler(server);
    DesignerServices.install_designerExecutor(server);
    DesignerServices.install_designerConnectors(server);
    DesignerServices.install_designerLang(server);
    DesignerServices.install_designerScheduler(server);
    DesignerServices.install_designerPatches(server);
    DesignerServices.install_portalFiles(server);
    DesignerServices.install_schema(server);

    DesignerServices.install_versioning(server);
    DesignerServices.install_versionerSQL(server);
    DesignerServices.install_versionerSourceSQL(server);
    DesignerServices.install_versionerFiles(server);
  }
}
