/*
 * Serves palio: URLs from two static in-memory maps filled through putContent. The maps are keyed
 * by the URL authority, not the path. Because they are static concurrent maps, content registered
 * once is visible to every connection on every thread. connect() does nothing, so any getter may
 * be called directly.
 */
package palio.compiler.groovy;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles palio: class resources
 */
public class GroovyURLConnectionTest extends URLConnection {

	private static final ConcurrentHashMap<String, String> contents = new ConcurrentHashMap<String, String>();
	private static final ConcurrentHashMap<String, Long> timestamps = new ConcurrentHashMap<String, Long>();

	public static boolean exists(String code) {
		return contents.containsKey(code);
	}

	public GroovyURLConnectionTest(URL url) {
		super(url);
	}

	/**
	 * Putting the same code again replaces both its content and its date.
	 */
	public static void putContent(String code, String content, long date) {
		contents.put(code, content);
		timestamps.put(code, date);
	}

	@Override
	public void connect() throws IOException {
	}

	@Override
	public int getContentLength() {
		String wrapped = contents.get(url.getAuthority());
		// An unregistered code reports length 0, and getLastModified reports 0 as well, while
		// getInputStream throws FileNotFoundException for the same case.
		return wrapped != null ? wrapped.length() : 0;
	}

	@Override
	public String getContentEncoding() {
		return "UTF-8";
	}

	@Override
	public InputStream getInputStream() throws IOException {
		String wrapped = contents.get(url.getAuthority());
		if(wrapped==null)throw new FileNotFoundException("No content available for url "+url);
		return new ByteArrayInputStream(wrapped.getBytes("UTF-8"));
		
	}

	@Override
	public long getLastModified() {
		Long result = timestamps.get(url.getAuthority());
		return (result != null) ? result : 0;
	}
}
