/*
 * Streams a stored binary item such as an image, file or thumbnail to the HTTP client. service
 * resolves the instance named by _Instance and checks that it is enabled. getMedia then builds a
 * PMedia chosen by _Option and verifies the query-string checksum unless the media opts out.
 * service answers 304 when If-Modified-Since matches the media timestamp; otherwise it sets the
 * headers and writes the content. A PalioException from either step becomes an error page.
 */
package html;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.config.PalioConfig;
import palio.modules.Newser;
import palio.pelements.PMedia;

public final class media extends HttpServlet {

	/**
	 * Picks the media source from _Option. "Palio" loads by numeric id from the instance.
	 * NewserImage and NewserMedia use fixed n_images or n_media columns, falling back to the
	 * newser module's default connector when _Connector is absent. Thumbnail, Other and
	 * OtherString read table and column names from request parameters; Thumbnail adds width,
	 * height, quality and interpolation, and OtherString passes the id as text. Any other option
	 * leaves media null.
	 */
	private PMedia getMedia (Instance inst, HttpServletRequest request) throws PalioException {
		String option = ValidParameterReader.getParameter(request, "_Option");
		String ID = ValidParameterReader.getParameter(request, "_ID");
		PMedia media = null;
		if (option.equals("Palio")) {
			// A non-numeric _ID throws NumberFormatException, which is not a PalioException and so
			// passes through the handler in service.
			media = inst.getMedia(Long.valueOf(ID));
		}
		else {
			String connector = ValidParameterReader.getParameter(request, "_Connector");
			if (option.equals("NewserImage")) {
				 media = new PMedia(inst, 
						 			connector != null ? connector : ((Newser) inst.getModule("newser")).getDefaultConnector(),
						 			"n_images", "ID", "SOURCE", null, "MIME_TYPE", "LAST_UPDATED", "DOC_SIZE", "CONTENT", Long.valueOf(ID));
			}
			else if (option.equals("NewserMedia")) {
				media = new PMedia(inst, 
									connector != null ? connector : ((Newser) inst.getModule("newser")).getDefaultConnector(),
						 			"n_media", "ID", "SOURCE", null, "MIME_TYPE", "LAST_UPDATED", "DOC_SIZE", "CONTENT", Long.valueOf(ID));
			}
			else if (option.equals("Thumbnail")) {
				media = new PMedia(inst,
									connector,
									ValidParameterReader.getParameter(request, "_tableName"),
					 				ValidParameterReader.getParameter(request, "_colID"),
					 				ValidParameterReader.getParameter(request, "_colFileName"),
					 				ValidParameterReader.getParameter(request, "_colAsAttachment"),
					 				ValidParameterReader.getParameter(request, "_colMimeType"),
					 				ValidParameterReader.getParameter(request, "_colLastUpdated"),
					 				ValidParameterReader.getParameter(request, "_colSize"),
					 				ValidParameterReader.getParameter(request, "_colContent"),
					 				Long.valueOf(ID),
					 				Long.valueOf(ValidParameterReader.getParameter(request, "_width")), 
					 				Long.valueOf(ValidParameterReader.getParameter(request, "_height")), 
					 				Long.valueOf(ValidParameterReader.getParameter(request, "_quality")),
					 				Long.valueOf(ValidParameterReader.getParameter(request, "_interpolationType")));
			}
			else if (option.equals("Other")) {
				media = new PMedia(inst,
									connector,
									ValidParameterReader.getParameter(request, "_tableName"),
					 				ValidParameterReader.getParameter(request, "_colID"),
					 				ValidParameterReader.getParameter(request, "_colFileName"),
					 				ValidParameterReader.getParameter(request, "_colAsAttachment"),
					 				ValidParameterReader.getParameter(request, "_colMimeType"),
					 				ValidParameterReader.getParameter(request, "_colLastUpdated"),
					 				ValidParameterReader.getParameter(request, "_colSize"),
					 				ValidParameterReader.getParameter(request, "_colContent"), 
					 				Long.valueOf(ID));
			}
			else if (option.equals("OtherString")) {
				media = new PMedia(inst, 
									connector,
									ValidParameterReader.getParameter(request, "_tableName"),
					 				ValidParameterReader.getParameter(request, "_colID"),
					 				ValidParameterReader.getParameter(request, "_colFileName"),
					 				ValidParameterReader.getParameter(request, "_colAsAttachment"),
					 				ValidParameterReader.getParameter(request, "_colMimeType"),
					 				ValidParameterReader.getParameter(request, "_colLastUpdated"),
					 				ValidParameterReader.getParameter(request, "_colSize"),
					 				ValidParameterReader.getParameter(request, "_colContent"), 
					 				ID);
			}
		}

		/* verify checksum unless the media is marked as not needing one */
		if (media != null && !media.getNoChecksum()) {
			// Runs only after the PMedia exists, because getNoChecksum comes from it; the whole
			// raw query string is checked.
			Utils.HTTPverifyCheckSum(inst, request.getQueryString());
		}

		return media;
	}

	protected final void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding(PalioConfig.getCharset());
		String fileName = ValidParameterReader.getParameter(request, "_FileName");
		String asAttachmentParam = ValidParameterReader.getParameter(request, "_AsAttachment");
		String instanceName = ValidParameterReader.getParameter(request, "_Instance");
        // The worker thread carries the instance and client address while serving; the name is
        // reset at the end of service.
        Thread.currentThread().setName("evvoTix - " + instanceName + " - html.media - " + request.getRemoteAddr());
		try {
			Instance inst = PalioServer.getInstance(instanceName); 
			if (run.instanceEnabled(inst, request)) {
				PMedia media = getMedia(inst, request);
				// getDateHeader returns -1 when the header is absent, so it matches no real
				// timestamp.
				long requestModifiedSince = request.getDateHeader("If-Modified-Since");
				// With no stored timestamp the current time is used, so the 304 branch practically
				// never fires and Last-Modified becomes the response time.
				long mediaLastUpdated = System.currentTimeMillis();
				if (media.getLastUpdated() != null) {
					mediaLastUpdated = media.getLastUpdated().getTime();
				}
				// The match is exact to the millisecond, and HTTP dates carry whole seconds. For
				// example, a stored 1000500 ms never equals a header value of 1000000, so the
				// content is sent again.
				if (mediaLastUpdated == requestModifiedSince) {
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					return;
				}
				response.setDateHeader("Last-Modified", mediaLastUpdated);
				if (fileName == null) {
					fileName = media.getFileName();
				}
				// An explicit _AsAttachment overrides the stored flag. parseBoolean is true only
				// for "true" in any case, so "1" yields inline.
				boolean asAttachment = (asAttachmentParam == null) ? media.asAttachment() : Boolean.parseBoolean(asAttachmentParam);
				String asAttachmentString = (asAttachment) ?  "attachment" : "inline";
				if (fileName != null) {
					response.setHeader("Content-disposition", asAttachmentString + "; filename=" + fileName);
				}
				else {
					response.setHeader("Content-disposition", asAttachmentString);
				}
				if (media.getMimeType() != null) {
					// The configured charset is appended for every MIME type, binary ones
					// included.
					response.setContentType(media.getMimeType() + "; charset=" + PalioConfig.getCharset());
				}
				// A size of zero or less leaves Content-Length unset, so the container decides the
				// framing.
				if (media.getSize() > 0) {
					response.setContentLength((int)media.getSize());
				}
				ServletOutputStream out = response.getOutputStream();
				// Write and flush errors, such as a client aborting the download, are swallowed so
				// that the stream is still closed afterwards.
				try {
					out.write(media.getContent());
					out.flush(); //write can throw ClientAbortedException
				} catch (IOException e) {
				}
				out.close();
			}
			else {
				// Reached when the instance is missing or disabled; the page names the requested
				// instance.
				run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoInstance") + instanceName);
			}
		}
		catch (PalioException ex) {
			run.mainErrorFormat(response, Messages.getLabel("Error.Name"), ex.getMessage(), ex.getCode(), null);
		}
        Thread.currentThread().setName("Empty-html.media");
	}
}
