/*
 * Service provider, on port 5455 by default, that authorizes a client by the id and key of an
 * existing instance session rather than by a password. Its enableAllServices body adds nothing to
 * the server, and its authorization performer keeps no cache.
 */
package palio.listeners;

import java.util.Properties;

import palio.Instance;
import palio.PalioException;
import palio.resources.PResources;
import palio.services.AbstractServiceProvider;
import palio.services.users.SessionUser;

import torn.omea.net.GenericServer;

/**
 * Applets service provider.
 * Users are authorized by the id and key of an existing session.
 */
public final class AppletsService extends AbstractServiceProvider {
  @Override
  public int getDefaultPort() { return 5455; }

  public AppletsService(String listener, Properties properties) throws PalioException {
    super(listener, null, properties);
  }

  public AppletsService(String listener, Instance instance,
                        Properties properties) throws PalioException {
    super(listener, instance, properties);
  }

  @Override
  protected AbstractAuthorizationPerformer createAuthorizationPerformer(Instance instance) {
    return new SessionAuthorizationPerformer(instance);
  }

  private class SessionAuthorizationPerformer extends AbstractAuthorizationPerformer {
    public SessionAuthorizationPerformer(Instance instance) { super(instance); }

    @Override
    public synchronized SessionUser loginIntoService(final Object[] data) throws PalioException {
      // Only slots 1 and 2 of the login data are read here: the session id and the session key.
      final Long sessionId = (Long) data[1];
      final String sessionKey = (String) data[2];
      // With a null id the session lookup is skipped, and a SessionUser carrying the null id is
      // still returned.
      if (sessionId != null && instance.getSession(sessionId, sessionKey) == null)
        throw new PalioException(PResources.get("services/wrong-user-or-password"));

      return new SessionUser(instance.getName(), sessionId, sessionKey);
    }

    /**
     * No logins are cached, so there is nothing to clear.
     */
    @Override
    public synchronized void clearCache() {}
  }

  @Override
  protected void enableAllServices(GenericServer server) {
  }
}
