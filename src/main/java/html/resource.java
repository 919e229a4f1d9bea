/*
 * Serves a file from the classpath folder "resources/" beside this class, named by the "_fileName"
 * parameter, for an instance that run.instanceEnabled accepts. Names with a ".." segment are
 * rejected. A matching If-Modified-Since gets a 304; otherwise the bytes are streamed with a
 * content type from "_mimeType" or the connection. A NullPointerException, such as from a missing
 * parameter or resource, becomes a not-found page.
 */
package html;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.Messages;
import palio.PalioServer;
import palio.config.PalioConfig;

public class resource extends HttpServlet {

	protected final void service (HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding(PalioConfig.getCharset());
		String instanceName = ValidParameterReader.getParameter(request, "_Instance");
		Thread.currentThread().setName("evvoTix - " + instanceName + " - html.resource - " + request.getRemoteAddr());
			try {
			Instance inst = PalioServer.getInstance(instanceName);
			if (run.instanceEnabled(inst, request)) {
				long requestModifiedSince = request.getDateHeader("If-Modified-Since");
				String fileName = ValidParameterReader.getParameter(request, "_fileName");
				// Wrapping in slashes and turning backslashes into slashes lets one check catch
				// ".." anywhere; for example "..\x" becomes "/../x/".
				if (("/" + fileName.replace('\\', '/') + "/").contains("/../")) {
					run.mainErrorFormatNotFound(response, Messages.getLabel("Error.Error.NoResource"));
					Thread.currentThread().setName("Empty-html.resource");
					return;
				}
				URL resourceURL = resource.class.getResource("resources/" + fileName);
				URLConnection conn = resourceURL.openConnection();
				long lastModified = conn.getLastModified();
				// An absent header gives -1, so only an exact echo of an earlier Last-Modified
				// value short-circuits.
				if (lastModified == requestModifiedSince) {
					conn.getInputStream().close();
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					return;
				}
				response.setDateHeader("Last-Modified", lastModified);
				InputStream in = conn.getInputStream();
				String mimeType = ValidParameterReader.getParameter(request, "_mimeType");
				if (mimeType == null) {
					mimeType = conn.getContentType(); 
				}
				response.setContentType(mimeType + "; charset=" + PalioConfig.getCharset());
				// Only the part after the last slash is sent; "img/a.png" gives "a.png".
				response.setHeader("Content-disposition", "inline; filename=" + fileName.substring(fileName.lastIndexOf('/')+1));
				OutputStream out = response.getOutputStream();
				// Copies in 1024-byte chunks until read returns -1.
				byte[] buff = new byte[1024];
				int len;
				while ((len = in.read(buff)) != -1) {
					out.write(buff, 0, len);
				}
				in.close();
				out.flush();
				out.close();
		    }
		    else {
		    	run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoInstance") + instanceName);
		    }			
		} 
		catch (NullPointerException ex) {
			// missing parameter or resource not found
			run.mainErrorFormatNotFound(response, Messages.getLabel("Error.Error.NoResource"));
		}
		Thread.currentThread().setName("Empty-html.resource");
	}
}
