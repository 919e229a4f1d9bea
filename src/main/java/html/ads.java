/*
 * Handles ad tracking requests for a Palio instance, dispatching on _Action once the query
 * string's checksum is verified. "open" records a click on a logged ad and redirects to its target
 * link. "draw" picks an active ad from a rotator, records the view against the log row and streams
 * the ad's media. "view" does the same for one given ad. Database updates for each action run in a
 * single transaction that is rolled back on failure. A PalioException keeps its own status code on
 * the error page, while any other Throwable becomes 404.
 */
package html;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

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
import palio.connectors.SQLConnectable;
import palio.pelements.PMedia;

@SuppressWarnings("serial")
public class ads extends HttpServlet {

	/**
	 * Handles every HTTP method. The thread is named per request and renamed after the try block,
	 * so the reset runs on success and on any caught error.
	 */
	protected final void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		try {
			req.setCharacterEncoding(palio.config.PalioConfig.getCharset());
			String instanceName = ValidParameterReader.getParameter(req, "_Instance");
			Thread.currentThread().setName("evvoTix - " + instanceName + " - html.ads - " + req.getRemoteAddr());
			Instance instance = PalioServer.getInstance(instanceName);
			if (run.instanceEnabled(instance, req)) {
				// verify the checksum of the query string
				Utils.HTTPverifyCheckSum(instance, req.getQueryString());
				// A connector that is not an SQLConnectable throws ClassCastException here, which
				// the Throwable handler reports as 404.
				String connector = ValidParameterReader.getParameter(req, "_Connector");
				SQLConnectable conn = (SQLConnectable) instance.getConnector(connector);
				String action = ValidParameterReader.getParameter(req, "_Action");
				if ("open".equals(action))
					actionOpen(conn, req, res);
				else if ("draw".equals(action))
					actionDraw(conn, req, instance, connector, res);
				else if ("view".equals(action))
					actionView(conn, req, instance, connector, res);
				else
					throw new PalioException(HttpServletResponse.SC_NOT_FOUND, "unknown action");
			} else {
				run.mainErrorFormatNotFound(res, Messages.getLabel("Error.NoInstance") + instanceName);
			}
		} catch (PalioException t) {
			run.mainErrorFormat(res, Messages.getLabel("Error.Name"), t.getMessage(), t.getCode(), t);
		} catch (Throwable t) {
			// This also catches NumberFormatException from Long.parseLong when an id parameter is
			// missing or not numeric.
			run.mainErrorFormat(res, Messages.getLabel("Error.Name"), t.getMessage(), HttpServletResponse.SC_NOT_FOUND, t);
		}

		Thread.currentThread().setName("Empty-html.ads");
	}

	private void actionView(SQLConnectable conn, HttpServletRequest req, Instance instance, String connector, HttpServletResponse res) throws PalioException, IOException {
		// Columns are 0 ID, 1 VIEW_COUNT, 2 MAX_VIEW_COUNT, 3 MEDIA_ID, and only status 'A' ads
		// match. Counters are updated before the media is loaded, so a 304 reply still counts as a
		// view.
		Object[] ad = conn.readLine("select ID,VIEW_COUNT,MAX_VIEW_COUNT,MEDIA_ID from AD_ADS where ID=? and STATUS='A'", new Object[] { Long.parseLong(ValidParameterReader.getParameter(req, "_AdID")) });
		updateOnView(conn, ad, Long.parseLong(ValidParameterReader.getParameter(req, "_LogID")), req.getRemoteAddr());
		PMedia pmedia = new PMedia(instance, connector, "AD_MEDIA", "ID", null, null, "MIME_TYPE", "LAST_UPDATED", "DOC_SIZE", "CONTENT", (Long) ad[3]);
		long ims = req.getDateHeader("If-Modified-Since");
		long lms = pmedia.getLastUpdated().getTime();
		// Checks equality, not ordering. getDateHeader gives -1 when the header is absent, so a
		// stored timestamp sends the full body.
		if (lms != ims) {
			// Sets text/html as the fallback type, which the media's MIME type replaces when it is
			// known.
			res.setContentType("text/html; charset=" + PalioConfig.getCharset());
			res.setDateHeader("Last-Modified", lms);
			res.setHeader("Content-disposition", "inline");
			if (pmedia.getMimeType() != null)
				res.setContentType(pmedia.getMimeType());
			if (pmedia.getSize() > 0)
				res.setContentLength((int) pmedia.getSize());
			ServletOutputStream out = res.getOutputStream();
			// A failed write is ignored, and the stream is closed in finally either way.
			try {
				out.write(pmedia.getContent());
			} catch (IOException et) {
				// ignorisi
			} finally {
				out.close();
			}
		} else {
			res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		}
	}

	/**
	 * A null MAX_VIEW_COUNT becomes Long.MAX_VALUE, so the ad never blocks. The check uses the
	 * count read before this view. With max 3, views at counts 0, 1 and 2 raise it to 3. The next
	 * view sees 3 >= 3, resets VIEW_COUNT to 0, sets STATUS 'B' and stamps BLOCKED. That view is
	 * still served and still adds to ALL_VIEW_COUNT.
	 */
	private void updateOnView(SQLConnectable conn, Object[] ad, Long logID, String ipNumber) throws PalioException {
		long viewCount = (Long) ad[1];
		long maxViewCount = (ad[2] != null) ? (Long) ad[2] : Long.MAX_VALUE;
		conn.transactionStart();
		try {
			Date now = new Date();
			if (viewCount >= maxViewCount) {
				conn.write("update AD_ADS set LAST_VIEWED=?,VIEW_COUNT=0,ALL_VIEW_COUNT=ALL_VIEW_COUNT+1,STATUS='B',BLOCKED=? where ID=?", new Object[] { now, now, ad[0] });
			} else {
				conn.write("update AD_ADS set LAST_VIEWED=?,VIEW_COUNT=VIEW_COUNT+1,ALL_VIEW_COUNT=ALL_VIEW_COUNT+1 where ID=?", new Object[] { now, ad[0] });
			}
			conn.write("update AD_LOG set VIEWED=?,IP_NUMBER=? where ID=?", new Object[] { now, ipNumber, logID });
			conn.commit();
		} catch (PalioException e) {
			// Rolls back so the ad and log updates land together or not at all. The code is raised
			// to 500, and transactionStop runs in finally on every path.
			conn.rollback();
			e.setCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw e;
		} finally {
			conn.transactionStop();
		}
	}

	/**
	 * The ad is found through its log row (ad[0] ID, ad[1] TARGET_LINK). The open is recorded
	 * before redirecting, so a failed update produces the error page instead of the redirect.
	 */
	private void actionOpen(SQLConnectable conn, HttpServletRequest req, HttpServletResponse res) throws PalioException, IOException {
		Long logID = Long.parseLong(ValidParameterReader.getParameter(req, "_LogID"));
		Object[] ad = conn.readLine("select A.ID,A.TARGET_LINK from AD_ADS A, AD_LOG L where A.ID=L.AD_ID and L.ID=?", new Object[] { logID });
		updateOnOpen(conn, ad, logID);
		res.sendRedirect((String) ad[1]);
	}

	private void updateOnOpen(SQLConnectable conn, Object[] ad, Long logID) throws PalioException {
		conn.transactionStart();
		try {
			Date now = new Date();
			conn.write("update AD_ADS set LAST_OPENED=?,OPEN_COUNT=OPEN_COUNT+1 where ID=?", new Object[] { now, ad[0] });
			conn.write("update AD_LOG set OPENED=? where ID=?", new Object[] { now, logID });
			conn.commit();
		} catch (PalioException e) {
			conn.rollback();
			e.setCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw e;
		} finally {
			conn.transactionStop();
		}
	}

	/**
	 * drawAd rows carry WEIGHT at index 1, so counts sit at ad[2] and ad[3] and the media id at
	 * ad[4], one place later than in actionView.
	 */
	private void actionDraw(SQLConnectable conn, HttpServletRequest req, Instance instance, String connector, HttpServletResponse res) throws PalioException, IOException {
		Object[] ad = drawAd(conn, Long.parseLong(ValidParameterReader.getParameter(req, "_RotatorID")));
		updateOnDraw(conn, ad, Long.parseLong(ValidParameterReader.getParameter(req, "_LogID")), req.getRemoteAddr());
		PMedia pmedia = new PMedia(instance, connector, "AD_MEDIA", "ID", null, null, "MIME_TYPE", "LAST_UPDATED", "DOC_SIZE", "CONTENT", (Long) ad[4]);
		long ims = req.getDateHeader("If-Modified-Since");
		long lms = pmedia.getLastUpdated().getTime();
		if (lms != ims) {
			res.setContentType("text/html; charset=" + PalioConfig.getCharset());
			res.setDateHeader("Last-Modified", lms);
			res.setHeader("Content-disposition", "inline");
			if (pmedia.getMimeType() != null)
				res.setContentType(pmedia.getMimeType());
			if (pmedia.getSize() > 0)
				res.setContentLength((int) pmedia.getSize());
			ServletOutputStream out = res.getOutputStream();
			try {
				out.write(pmedia.getContent());
			} catch (IOException et) {
				// ignorisi
			} finally {
				out.close();
			}
		} else {
			res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		}
	}

	private void updateOnDraw(SQLConnectable conn, Object[] ad, Long logID, String ipNumber) throws PalioException {
		long viewCount = (Long) ad[2];
		long maxViewCount = (ad[3] != null) ? (Long) ad[3] : Long.MAX_VALUE;
		conn.transactionStart();
		try {
			Date now = new Date();
			if (viewCount >= maxViewCount) {
				conn.write("update AD_ADS set LAST_VIEWED=?,VIEW_COUNT=0,ALL_VIEW_COUNT=ALL_VIEW_COUNT+1,STATUS='B',BLOCKED=? where ID=?", new Object[] { now, now, ad[0] });
			} else {
				conn.write("update AD_ADS set LAST_VIEWED=?,VIEW_COUNT=VIEW_COUNT+1,ALL_VIEW_COUNT=ALL_VIEW_COUNT+1 where ID=?", new Object[] { now, ad[0] });
			}
			// The log row gets AD_ID here because the ad is only known after the draw. actionOpen
			// later joins on this column.
			conn.write("update AD_LOG set AD_ID=?,VIEWED=?,IP_NUMBER=? where ID=?", new Object[] { ad[0], now, ipNumber, logID });
			conn.commit();
		} catch (PalioException e) {
			conn.rollback();
			e.setCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw e;
		} finally {
			conn.transactionStop();
		}
	}

	private Object[] drawAd(SQLConnectable conn, Long rotatorID) throws PalioException {
		Object[] rotatorLine = conn.readLine("select TYPE from AD_ROTATORS where ID=" + rotatorID);
		if ("S".equals(rotatorLine[0]))// serial
		{
			// Rows are ordered by LAST_VIEWED ascending, so the least recently viewed active ad
			// comes first.
			return conn.readLine("select ID,WEIGHT,VIEW_COUNT,MAX_VIEW_COUNT,MEDIA_ID from AD_ADS where ROTATOR_ID=? and STATUS='A' order by LAST_VIEWED", new Object[] { rotatorID });
		} else if ("D".equals(rotatorLine[0]))// distributed
		{
			LinkedList ads = conn.read("select ID,WEIGHT,VIEW_COUNT,MAX_VIEW_COUNT,MEDIA_ID from AD_ADS where ROTATOR_ID=? and STATUS='A'", new Object[] { rotatorID });
			// With no active ad, null is returned and the caller's index access fails into the 404
			// handler.
			if (ads.size() == 0)
				return null;
			// Weighted random pick. Sum the weights, draw r in [0, total), then subtract weights
			// in list order until r goes negative. Example: weights 5, 3, 2 give total 10. With r
			// = 6, 6-5 = 1, then 1-3 = -2, so the second ad is picked. Each ad's chance is
			// weight/total. nextInt needs a positive total, so all-zero weights throw
			// IllegalArgumentException.
			int weight = 0;
			Iterator iterator = ads.iterator();
			while (iterator.hasNext()) {
				Object[] ad = (Object[]) iterator.next();
				weight += ((Long) ad[1]).intValue();
			}
			weight = new Random().nextInt(weight);
			iterator = ads.iterator();
			while (iterator.hasNext()) {
				Object[] ad = (Object[]) iterator.next();
				weight -= ((Long) ad[1]).intValue();
				if (weight < 0) {
					return ad;
				}
			}
			return null;
		} else
			throw new PalioException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "unknown rotator type");
	}
}
