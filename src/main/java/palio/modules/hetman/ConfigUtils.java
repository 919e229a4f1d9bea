/*
 * Reads configuration out of DOM nodes with XPath. Param elements become Param objects keyed by
 * their name attribute, connector elements become an array of their names, and single attributes
 * and comment text are read one node at a time. Every lookup goes through a per-thread XPath
 * instance from getXPath, so threads never share one evaluator.
 */
package palio.modules.hetman;

import java.util.HashMap;
import java.util.LinkedList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import palio.modules.hetman.exceptions.HetmanException;

public class ConfigUtils {

    private static final String XPATH_PARAM_NAME = "@name";
    private static final String XPATH_PARAM_VALUE = "@value";
    private static final String XPATH_PARAM_TYPE = "@type";
    private static final String XPATH_PARAM_FORMAT = "@format";
    private static final String XPATH_CONNECTOR_NAME = "@name";
    private static final String XPATH_COMMENT = "comment/text()";

    /**
     * XPath objects are not thread-safe, so each thread builds its own on its first getXPath call
     * and reuses it afterwards.
     */
    private static final ThreadLocal<XPath> threadXPath = new ThreadLocal<XPath>() {
        @Override
        protected XPath initialValue() {
            return XPathFactory.newInstance().newXPath();
        }
    };

    public static HashMap<String,Param> getParams(NodeList list)
            throws XPathExpressionException, HetmanException {

        // An empty list yields null rather than an empty map, so callers must check for null.
        if (list.getLength()==0) return null;

        HashMap<String,Param> params = new HashMap<String,Param>(list.getLength());

        for (int i=0; i<list.getLength(); i++) {
            Node node = list.item(i);
            String name = getXPath().evaluate(XPATH_PARAM_NAME, node);
            String value = getXPath().evaluate(XPATH_PARAM_VALUE, node);
            String type = getXPath().evaluate(XPATH_PARAM_TYPE, node);
            String format = getXPath().evaluate(XPATH_PARAM_FORMAT, node);
            String comment = getComment(node);
            // Missing attributes evaluate to empty strings, not null. A later node with the same
            // name replaces the earlier entry.
            params.put(name, new Param(name, value, type, format, comment));
        }
        
        return params;
    }

    /**
     * The xpath argument is ignored and the per-thread instance is used instead, as in the
     * getAttribute overload below.
     */
    public static Object[] getConnectors(XPath xpath, NodeList list)
            throws XPathExpressionException, HetmanException {

        return getConnectors(list);
    }

    public static Object[] getConnectors(NodeList list)
            throws XPathExpressionException, HetmanException {

        if (list.getLength()==0) return null;

        LinkedList<String> connectors = new LinkedList<String>();
        
        for (int i=0; i<list.getLength(); i++) {
            Node node = list.item(i);
            String name = getXPath().evaluate(XPATH_CONNECTOR_NAME, node);
            connectors.add(name);
        }

        return connectors.toArray();
    }

    public static String getAttribute(XPath xpath, Node node, String attributeName) throws XPathExpressionException {

        return getAttribute(node, attributeName);
    }

    public static String getAttribute(Node node, String attributeName) throws XPathExpressionException {

        String value = getXPath().evaluate("@"+attributeName, node);
        // An absent attribute and an empty one both give null. For example, a node without a mode
        // attribute returns null, not "".
        return value!=null && !value.equals("") ? value : null;
    }

    public static boolean isNull(String obj) {

        return obj==null || obj.equals("");
    }

    public static String getComment(Node node) throws XPathExpressionException {

        // Gives the text of the first comment child only, and an empty string when there is none.
        return getXPath().evaluate(XPATH_COMMENT, node);
    }


    public static XPath getXPath() {

        return threadXPath.get();
    }

}
