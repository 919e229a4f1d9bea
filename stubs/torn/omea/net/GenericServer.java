// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import torn.omea.framework.errors.OmeaException;

/** A server of named services. */
public abstract class GenericServer implements Server
{
	private static final String NOT_YET = " not yet implemented: issue 'Remote calls' (#8)";

	/** Authorizes the client of a new call; null means an anonymous user. */
	public interface Delegate
	{
		User performAuthorization(Call call) throws OmeaException;
	}

	private final Map<String, ServiceAgent> services = new ConcurrentHashMap<String, ServiceAgent>();

	public void setServiceProvider(String service, ServiceAgent agent)
	{
		services.put(service, agent);
	}

	public ServiceAgent getServiceProvider(String service)
	{
		return services.get(service);
	}

	public void enableStandardUtilities()
	{
		throw new UnsupportedOperationException("GenericServer.enableStandardUtilities" + NOT_YET);
	}

	/** Number of calls served. */
	public int getCallCount()
	{
		throw new UnsupportedOperationException("GenericServer.getCallCount" + NOT_YET);
	}

	public void shutdown()
	{
		throw new UnsupportedOperationException("GenericServer.shutdown" + NOT_YET);
	}

	public void sendToUser(String service, User user, Object message) throws OmeaException
	{
		throw new UnsupportedOperationException("GenericServer.sendToUser" + NOT_YET);
	}

	public void dispatchMessage(String service, Object message, CallCases cases)
	{
		throw new UnsupportedOperationException("GenericServer.dispatchMessage" + NOT_YET);
	}
}
