package palio.services;

import java.util.LinkedHashMap;
import java.util.Map;

import palio.Instance;
import palio.PalioException;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Agent of the palio.instance service: information about the instance the user is logged into.
 * <p/>
 * Requests: <code>{"palio.instance.info"}</code>, answered by a map of: name (String), type (InstanceType),
 * locale (Locale), timeZone (TimeZone), dateFormat (String), defaultPage (Long).
 */
public class PalioInstanceAgent implements ServiceAgent {

	public static final String INFO = "palio.instance.info";

	private final Instance instance;

	public PalioInstanceAgent(Instance instance) {
		this.instance = instance;
	}

	public void addNotificationListener(User user) {
	}

	public void removeNotificationListener(User user) {
	}

	public void handleCall(Object request, Call call) throws OmeaException {
		if (request instanceof Object[] && ((Object[])request).length > 0 && INFO.equals(((Object[])request)[0])) {
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("name", instance.getName());
			info.put("type", instance.getInstanceType());
			info.put("locale", instance.getLocale());
			info.put("timeZone", instance.getTimeZone());
			info.put("dateFormat", instance.getStringDateFormat());
			info.put("defaultPage", instance.getDefaultPageID());
			call.say(info);
		} else {
			call.say(new PalioException("Unknown request: " + request));
		}
	}
}
