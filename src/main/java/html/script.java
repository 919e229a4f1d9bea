package html;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's JavaScript buffer ("JsBuff" in html.info): scripts kept by key.
 */
public class script {

	public static final Map<String, String> cache = new ConcurrentHashMap<String, String>();
}
