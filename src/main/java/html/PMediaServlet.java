/*
 * Serves stored media over HTTP by turning a request path such as /instance/code into a media
 * element of that instance and handing its bytes to the parent servlet, which handles caching
 * headers and streaming. When the path is malformed, the instance is not enabled or a
 * PalioException is raised, a not-found message is written through run and null is returned.
 */
package html;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.pelements.PMedia;

public class PMediaServlet extends StaticResourceServlet {

	@Override
	protected StaticResourceServlet.StaticResource getStaticResource(
			HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Cleared on each call, so the parent's doGet sends no second 404 after run has already
		// written the not-found response.
		this.serveNotFound = false;
		try {
			String requestPathInfo = request.getPathInfo();
			if (requestPathInfo != null) {
			
				//remove first /
				requestPathInfo = requestPathInfo.substring(1);
				
				// For "site/img/logo" the index is 4, giving instance "site" and media code
				// "img.logo". A path with no slash skips to the not-found response.
				int index = requestPathInfo.indexOf("/");
				if (index >= 0) {
					//the rest of the path after the instance name is the media code
					String mediaCodePart = requestPathInfo.substring(index + 1);
					//dots separates namespace levels
					String mediaCode = mediaCodePart.replace('/', '.');
					
					String instanceName = requestPathInfo.substring(0, index);
					Instance instance = PalioServer.getInstance(instanceName);
					
					if (run.instanceEnabled(instance, request)) {
						
						PMedia mediaTable = instance.getMedia(instance.getElementByCodeCache().getElementByCode(Instance.MEDIA, mediaCode));
	
						//verify the checksum of the request unless the media disables it
						if (!mediaTable.getNoChecksum()) {
							Utils.HTTPverifyCheckSum(instance, request.getPathInfo() + "?" + request.getQueryString());
						}
	
						String contentType = mediaTable.getMimeType();
						
						return new StaticResource(mediaTable.getFileName(),
								contentType,
								mediaTable.getLastUpdated().getTime(),
								mediaTable.getSize(),
								new ByteArrayInputStream(mediaTable.getContent())
						);
					}
				}
			}
		} catch (PalioException ex) {
			// No return here, so after the error is formatted, control still reaches the not-found
			// call below.
			run.mainErrorFormat(response, Messages.getLabel("Error.Name"), ex.getMessage(), ex.getCode(), ex);
		}
		run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoResource"));
		return null;
	}

	/**
	 * Takes the text between the leading slash and the next one, so "/site/img/logo" gives "site".
	 */
	private static Instance getInstance(String requestPathInfo) {
		String instanceName = requestPathInfo.substring(1, requestPathInfo.indexOf("/", 1));
		return PalioServer.getInstance(instanceName);
	}
	
}
