/*
 * Outputs a buffered resource that the instance's PBuffer holds under the _RowID parameter,
 * letting the resource write itself to the response. An unknown instance or a missing entry gives
 * a not-found error page. With no try block, exceptions pass to the container and skip the
 * thread-name reset.
 */
package html;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.Messages;
import palio.PalioServer;
import palio.config.PalioConfig;
import palio.pelements.buffered.PBufferedResource;

@SuppressWarnings("serial")
public class imgbuff extends HttpServlet {

	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		req.setCharacterEncoding(PalioConfig.getCharset());

		String instanceName = ValidParameterReader.getParameter(req, "_Instance");
		Thread.currentThread().setName("evvoTix - " + instanceName + " - html.imgbuff - " + req.getRemoteAddr());
		Instance instance = PalioServer.getInstance(instanceName);
		if (run.instanceEnabled(instance, req)) {
			String rowID = ValidParameterReader.getParameter(req, "_RowID");
			// A null lookup means no entry for this id. A non-PBufferedResource entry throws
			// ClassCastException.
			PBufferedResource res1 = (PBufferedResource) instance.getPBuffer().get(rowID);
			if (res1 != null) {
				res1.output(res);
			} else {
				run.mainErrorFormatNotFound(res, Messages.getLabel("Error.NoResource"));
			}
		} else {
			run.mainErrorFormatNotFound(res, Messages.getLabel("Error.NoInstance") + instanceName);
		}

		Thread.currentThread().setName("Empty-html.imgbuff");
	}

}
