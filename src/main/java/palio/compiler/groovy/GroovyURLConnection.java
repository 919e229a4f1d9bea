/*
 * Serves a palio: URL as the source text of a stored object. connect() resolves the URL host to a
 * server instance and the path to an object id through a code cache, then keeps the object's tag
 * text and last-update time in fields. The other getters only read those fields, so connect() must
 * run first.
 */
package palio.compiler.groovy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import palio.Instance;
import palio.PalioException;
import palio.PalioServer;
import palio.pelements.PObject;

/**
 * Handles palio: class resources
 */
public class GroovyURLConnection extends URLConnection {

	public GroovyURLConnection(URL url) {
		super(url);
	}

	private long lastModified = 0;
	private String content;
	
	@Override
	public void connect() throws IOException {
		assert "palio".equals(url.getProtocol());
		try {
			Instance instance=palio.PalioServer.getInstance(url.getHost());
			Long id=instance.getElementByCodeCache().getObject(url.getPath());
			// An unknown path is reported as an IOException rather than a null, so the caller sees
			// a failed read.
			if(id==null) throw new IOException("No such object: "+url.getPath());
			PObject obj=instance.getObject(id);
			content = obj.getTag();
			lastModified = obj.getLastUpdated().getTime();
			if(content==null){
				// tag not loaded yet: clear the cached object and read it again
				instance.clear(Instance.OBJECT, id);
				obj=instance.getObject(id);
				content=obj.getTag();
				lastModified=obj.getLastUpdated().getTime();
			}
		} catch (PalioException e) {
			// Both fields are reset on failure, so no content or timestamp from an earlier
			// successful connect survives.
			lastModified = 0;
			content = null;
			throw new IOException("Cannot read object", e);
		}		
	}

	@Override
	public int getContentLength() {
		return content.length();
	}

	@Override
	public String getContentEncoding() {
		return "UTF-8";
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// The text is encoded as UTF-8, matching what getContentEncoding reports.
		return new ByteArrayInputStream(content.getBytes("UTF-8"));
	}

	@Override
	public long getLastModified() {
		return lastModified ;
	}

	
}
