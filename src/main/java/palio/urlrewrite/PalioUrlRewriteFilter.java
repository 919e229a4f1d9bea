/*
 * Builds one merged UrlRewrite configuration when the filter starts. It copies the root attributes
 * and child nodes of the base rules file, then appends the children of the first urlrewrite
 * element found in each XML file of the instances directory named in WEB-INF/config.xml. The
 * result is written to the palio conf path, and that written file is loaded as the filter's single
 * rewriter. getUrlRewriter returns this rewriter for every request until destroyUrlRewriter
 * releases it.
 */
package palio.urlrewrite;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.tuckey.web.filters.urlrewrite.Conf;
import org.tuckey.web.filters.urlrewrite.UrlRewriteFilter;
import org.tuckey.web.filters.urlrewrite.UrlRewriter;
import org.tuckey.web.filters.urlrewrite.utils.Log;
import org.tuckey.web.filters.urlrewrite.utils.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

import palio.config.ConfigurationUtils;

public class PalioUrlRewriteFilter extends UrlRewriteFilter {

	/**
	 * Target path of the generated file; the palioConfPath init parameter overrides it.
	 */
	public static String DEFAULT_PALIO_CONF_PATH = "/WEB-INF/paliourlrewrite.xml";
	private static Log log = Log.getLog(PalioUrlRewriteFilter.class);

	private ServletContext context = null;
	private UrlRewriter urlRewriter = null;

	/**
	 * Instance config files (File objects), listed once by getInstances and then reused.
	 */
	private Object[] instances;

	/**
	 * Loads configuration from file specified as "confPath" parameter
	 * 
	 * @param filterConfig
	 *            Servlet filter configuration.
	 * @throws ServletException
	 *             Exception thrown when initializing filter.
	 */
	@Override
	public void loadUrlRewriter(FilterConfig filterConfig)
			throws ServletException {
		context = filterConfig.getServletContext();

		StringBuilder buff = new StringBuilder(2048);
		String confPath;
		// A blank or missing confPath falls back to /WEB-INF/urlrewrite.xml; the value is trimmed
		// otherwise.
		String confPathStr = filterConfig.getInitParameter("confPath");
		if (!StringUtils.isBlank(confPathStr)) {
			confPath = StringUtils.trim(confPathStr);
		} else {
			confPath = "/WEB-INF/urlrewrite.xml";
		}

		String palioConfPath;
		String palioConfPathStr = filterConfig.getInitParameter("palioConfPath");
		if (!StringUtils.isBlank(palioConfPathStr)) {
			palioConfPath = StringUtils.trim(palioConfPathStr);
		} else {
			palioConfPath = DEFAULT_PALIO_CONF_PATH;
		}

		buff.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		buff.append("<!DOCTYPE urlrewrite PUBLIC \"-//tuckey.org//DTD UrlRewrite 3.2//EN\"\n");
		buff.append("\"http://tuckey.org/res/dtds/urlrewrite3.2.dtd\">\n\n");

		buff.append("<!--\n");
		buff.append("This file has been generated automatically. Do not overwrite it.\n");
		buff.append("You can write rules to ").append(confPath).append(" and instances configs\n");
		buff.append("-->\n\n");

		// The root tag is left open so the base file's root attributes can be appended; each
		// branch below closes it with ">".
		buff.append("<urlrewrite ");

		try {

			// do urlrewrite.xml
			InputStream inputStream = context.getResourceAsStream(confPath);
			// The stream only tests that the resource exists; the document itself is parsed from
			// the real file path.
			if (inputStream != null) {
				try {

					Document doc = ConfigurationUtils.loadDocumentFromFile(new File(context.getRealPath(confPath)));

					Element rootElement = doc.getDocumentElement();

					if (rootElement != null) {
						buff.append(nodeAttributesToString(rootElement));
						buff.append(">\n");

						if (rootElement.hasChildNodes()) {
							NodeList childNodes = rootElement.getChildNodes();
							for (int i = 0; i < childNodes.getLength(); i++) {
								buff.append('\n').append(nodeToString(childNodes.item(i)));
							}
						}
					} else {
						buff.append(">\n"); // add left > if rootElement is null
					}
				} catch (SAXParseException e) {
					log.error("Parse error on line " + e.getLineNumber() + ' ' + e.getMessage(), e);
				} catch (Exception e) {
					log.error("Exception loading conf  " + e.getMessage(), e);
				}
			} else {
				buff.append(">\n"); // add left > if file urlrewite.xml was not found
			}


			// do palio instances
			Object[] instances = getInstances(context);
			for (int i = 0; i < instances.length; i++) {

				File instanceFile = (File) this.instances[i];

				try {
					Document instanceConfig = ConfigurationUtils.loadDocumentFromFile(instanceFile);
					Element instanceElement = instanceConfig.getDocumentElement();

					// getElementsByTagName searches all descendants, and only the first match in
					// document order is merged.
					NodeList urlRewriteNodes = instanceElement.getElementsByTagName("urlrewrite");

					if (urlRewriteNodes.getLength() > 0) {
						Node node = urlRewriteNodes.item(0);

						if (node.hasChildNodes()) {
							NodeList childNodes = node.getChildNodes();
							for (int j = 0; j < childNodes.getLength(); j++) {
								String nodeString = nodeToString(childNodes.item(j));
								// Instance rules get their ampersands escaped once more. Text
								// "a&amp;b" parses to "a&b", serializes back as "a&amp;b", and
								// becomes "a&amp;amp;b", so Conf's own parse yields the literal
								// "a&amp;b". Base-file nodes are not changed this way.
								if (nodeString.contains("&amp;")) {
									buff.append('\n').append(nodeString.replaceAll("&amp;", "&amp;amp;"));
								} else {
									buff.append('\n').append(nodeString);
								}
							}
						}
					}
				} catch (SAXParseException e) {
					log.error("Parse error on line " + e.getLineNumber() + ' ' + e.getMessage(), e);
				} catch (Exception e) {
					log.error("Exception loading conf  " + e.getMessage(), e);
				}
			}

			// Closes the root that was opened above.
			buff.append("\n</urlrewrite>");

			try {
				// A write failure is only logged; Conf below still reads whatever is at
				// palioConfPath.
				FileUtils.writeStringToFile(new File(context.getRealPath(palioConfPath)), buff.toString(), "utf-8");
			} catch (IOException e) {
				log.error("Unable to write " + palioConfPath, e);
			}

			// The configuration is read back from the written resource, not from the buffer, so
			// the file on disk is what the rewriter runs.
			Conf conf = new Conf(context, context.getResourceAsStream(palioConfPath), palioConfPath,
					"paliourlrewrite.xml", false);

			checkConf(conf);

			urlRewriter = new UrlRewriter(conf);

		} catch (Exception e) {
			// Any failure, including an unreadable config.xml from getInstances, aborts filter
			// initialisation.
			throw new ServletException(e);
		}
	}

	protected UrlRewriter getUrlRewriter(ServletRequest request, ServletResponse response, FilterChain chain) {
		return urlRewriter;
	}

	public void destroyUrlRewriter() {
		if (urlRewriter != null) {
			urlRewriter.destroy();
			urlRewriter = null;
		}
	}

	/**
	 * Serializes a single node, text and whitespace nodes included, without an XML declaration. A
	 * TransformerException is swallowed and yields whatever was written so far, possibly "".
	 */
	private static String nodeToString(Node node) {
		StringWriter sw = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(node), new StreamResult(sw));
		} catch (TransformerException te) {
		}
		return sw.toString();
	}

	/**
	 * Each attribute gets a leading space; for example, attributes a=1 and b=2 give ` a="1"
	 * b="2"`. A node without attributes gives "".
	 */
	private static String nodeAttributesToString(Node node) {
		StringBuilder result = new StringBuilder(256);
		if (node.hasAttributes()) {
			for (int i = 0; i < node.getAttributes().getLength(); i++) {
				result.append(' ').append(node.getAttributes().item(i).getNodeName());
				result.append("=\"").append(node.getAttributes().item(i).getNodeValue()).append('"');
			}
		}
		return result.toString();
	}

	/**
	 * Reads the dir attribute of the instances element in WEB-INF/config.xml and lists the *.xml
	 * files directly inside that directory under WEB-INF, without recursing.
	 */
	private Object[] getInstances(ServletContext context) throws Exception {
		if (instances == null) {
			synchronized (PalioUrlRewriteFilter.class) {
				final File palioConfigFile = new File(context.getRealPath("/WEB-INF/config.xml"));
				Element palioConfig = null;

				try {
					Document palioConfigDoc = ConfigurationUtils.loadDocumentFromFile(palioConfigFile);
					palioConfig = palioConfigDoc.getDocumentElement();
				} catch (Exception e) {
					throw e;
				}

				String[] instancesDirAttr = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(palioConfig,
						"instances"), "dir");
				// An empty dir falls back to "instances". On a backslash-separator system,
				// "conf/inst" becomes "conf\inst".
				final String instancesDir = ConfigurationUtils.isFilled(instancesDirAttr[0]) ? instancesDirAttr[0] : "instances";

				final File instancesFile = new File(context.getRealPath("/WEB-INF/"
						+ (File.separatorChar == '/' ? instancesDir : instancesDir.replace('/', '\\'))));

				instances = FileUtils.listFiles(instancesFile, new String[] { "xml" }, false).toArray();
			}
		}
		return instances;
	}
}
