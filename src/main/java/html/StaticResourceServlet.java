package html;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.config.PalioConfig;
import palio.util.HttpUtils;

/**
 * Subclasses supply the resource. This class answers conditional requests, picks the content type
 * and disposition, and streams the body, gzipped for text types when the client accepts it.
 */
public abstract class StaticResourceServlet extends HttpServlet {
	
	/**
	 * Default size of buffer.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 10240; // 10KB.
	
	/**
	 * Default mime type to be used as content type.
	 */
	private static String DEFAULT_MIME_TYPE = "application/octet-stream";
	
	/**
	 * Flag whether to serve not found status (else will not response). Default is true.
	 */
	protected boolean serveNotFound = true;

	/**
	 * Return null when there is nothing to serve. doGet then sends 404 only if serveNotFound is
	 * still true. doGet closes the stream on every path after a resource is returned.
	 */
	protected abstract StaticResource getStaticResource(HttpServletRequest request, HttpServletResponse response) throws IOException;

	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding(PalioConfig.getCharset());
		
		StaticResource resource = getStaticResource(request, response);
		if (resource == null) {
			if (this.serveNotFound) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
			return;
		}
		
		String ifNoneMatch = request.getHeader("If-None-Match");
		// If-None-Match takes precedence. When it is present, If-Modified-Since is ignored, even
		// if the ETag does not match.
		if (ifNoneMatch != null && HttpUtils.matches(ifNoneMatch, resource.getETag())) {
			// These early returns bypass the finally block below, so the stream is closed here.
			close(resource.getContentStream());
			response.setHeader("ETag", resource.getETag());
			response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}
		
		long ifModifiedSince = request.getDateHeader("If-Modified-Since");
		// HTTP dates have whole-second precision, so anything modified within the same second
		// counts as unchanged. For example, a header of 10000 ms and a lastModified of 10500 gives
		// 11000 > 10500, so the response is 304.
		if (ifNoneMatch == null && ifModifiedSince != -1 && ifModifiedSince + 1000 > resource.getLastModified()) {
			close(resource.getContentStream());
			response.setHeader("ETag", resource.getETag());
			response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}
		
		// The resource's own type wins, then the container mapping by file name, then the
		// octet-stream default.
		String contentType = resource.getContentType();
		if (contentType == null) {
			contentType = getServletContext().getMimeType(resource.getName());
		}
		if (contentType == null) {
			contentType = DEFAULT_MIME_TYPE;
		}
		
		boolean acceptsGzip = false;
		String disposition = "inline";

		// If content type is text, then determine whether GZIP content encoding is supported by the browser.
		if (contentType.startsWith("text")) {
			String acceptEncoding = request.getHeader("Accept-Encoding");
			acceptsGzip = (acceptEncoding != null && HttpUtils.accepts(acceptEncoding, "gzip"));

		// Else, for non-images, show inline only if the browser accepts the content type, otherwise as attachment.
		} else if (!contentType.startsWith("image")) {
			String accept = request.getHeader("Accept");
			disposition = (accept != null && HttpUtils.accepts(accept, contentType))
					? "inline"
					: "attachment";
		}

		// Initialize response.
		response.setContentType(contentType + "; charset=" + PalioConfig.getCharset());
		response.setBufferSize(DEFAULT_BUFFER_SIZE);
		response.setHeader("Content-Disposition", disposition + ";filename=\"" + resource.getName() + "\"");
		response.setHeader("ETag", resource.getETag());
		response.setDateHeader("Last-Modified", resource.getLastModified());
		
		InputStream input = resource.getContentStream();
		OutputStream output = null;
		
		try {
			output = response.getOutputStream();
			
			if (acceptsGzip) {
				// The browser accepts GZIP, so GZIP the content.
				response.setHeader("Content-Encoding", "gzip");
				output = new GZIPOutputStream(output, DEFAULT_BUFFER_SIZE);

			} else {
				// Content length is not known in advance with GZIP, so it is only set without GZIP.
				response.setHeader("Content-Length", String.valueOf(resource.getLength()));
			}
	
			// Stream to output.
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			int read;
			while ((read = input.read(buffer)) > 0) {
				output.write(buffer, 0, read);
			}
			
			output.flush();
			
		} finally {
			// Output is closed first so that a gzip stream writes its trailer before the source is
			// released.
			close(output);
			close(input);
		}
	}

	/**
	 * Close the given resource.
	 * @param resource The resource to be closed.
	 */
	private static void close(Closeable resource) {
		if (resource != null) {
			try {
				resource.close();
			} catch (IOException ex) {
				//ignore
			}
		}
	}

	/**
	 * Class holding static resource data.
	 */
	public static class StaticResource {
		private final String name;
		private final String contentType;
		private final Long lastModified;
		private final Long length;
		private final String eTag;
		private final InputStream contentStream;

		/**
		 * Name, length and stream are required. A null content type makes doGet fall back to other
		 * sources.
		 */
		public StaticResource(String name, String contentType, Long lastModified, Long length, InputStream contentStream) {
			if (name == null) {
				throw new NullPointerException("Name");
			}
			if (length == null) {
				throw new NullPointerException("Length");
			}
			if (contentStream == null) {
				throw new NullPointerException("Content stream");
			}

			this.name = name;
			this.contentType = contentType;
			this.lastModified = lastModified;
			this.length = length;
			this.contentStream = contentStream;
			// For example, "logo.png", length 2048 and lastModified 1000 give
			// "logo.png_2048_1000".
			this.eTag = name + "_" + length + "_" + lastModified;
		}

		public String getName() {
			return name;
		}
		public String getContentType() {
			return contentType;
		}
		public Long getLastModified() {
			return lastModified;
		}
		public Long getLength() {
			return length;
		}
		public InputStream getContentStream() {
			return contentStream;
		}
		public String getETag() {
			return eTag;
		}

	}
	
}
