/*
 * Describes one edge from a source state to a destination state, read from a transition element:
 * label, condition, action, form, parameters, required privileges and what happens after the move.
 * State.completeDefinition creates it along with the group it belongs to. load reads the element,
 * and the constructor then derives an extra source action code from the process prefix and both
 * state ids.
 */
package palio.modules.hetman;

import java.util.HashMap;
import java.util.LinkedList;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.ProcessException;
import palio.modules.hetman.objects.TransitionAction;
import palio.modules.hetman.objects.TransitionCondition;
import palio.modules.hetman.objects.TransitionForm;

public class Transition extends ProcessElement {
    
	private final State source;
	
    private final TransitionsGroup group;

    private State destination;

    private String label;

    private TransitionCondition condition;

    private TransitionAction action;
    
    private TransitionAction sourceAction;

    private TransitionForm form;

    private Boolean breakAfterTransition;
    
    /**
     * Null when the element lists no priv elements; otherwise holds the privilege ids as Long
     * values in document order.
     */
    private Object[] privs;
    
    private HashMap<String, Param> params;
    
    private String redirectAfterTransitionURL;

    private static final String XPATH_BREAK_AFTER_TRANSITION = "@breakAfterTransition";
    
    private static final String XPATH_REDIRECT_AFTER_TRANSITION_URL = "@redirectAfterTransitionURL";
    
    private static final String XPATH_DESTITNATION = "@destination";
    
    private static final String XPATH_LABEL = "@label";
    
    private static final String XPATH_CONDITION = "@condition";
    
    private static final String XPATH_ACTION = "@action";
    
    private static final String XPATH_FORM = "@form";
    
    private static final String XPATH_PRIVS = "privs/priv";

    private static final String XPATH_PARAMS = "params/param";

    
    public Transition(State source, Node node, TransitionsGroup group) throws HetmanException, ProcessException, PalioException {
    	super(source.getProcess(), node);
        this.source = source;
        this.group = group;
        // source action code has to be builded manually as it is not written directly in configuration xml
        this.sourceAction = new TransitionAction(this, getProcess().getPrefix() + "." + destination.getId() + "." + this.source.getId() + ".action");
    }
    
    @Override
	protected void load(Node node) throws XPathExpressionException, HetmanException, ProcessException, PalioException {
    	// destination
        this.destination = getProcess().getState(ConfigUtils.getXPath().evaluate(XPATH_DESTITNATION, node));
        // label
        String temp = ConfigUtils.getXPath().evaluate(XPATH_LABEL, node);
        // Without a label the destination id is used, so a transition to state b is labelled b.
        this.label = ConfigUtils.isNull(temp) ? destination.getId() : temp;
        // breakAfterTransition
        this.breakAfterTransition = Boolean.valueOf(ConfigUtils.getXPath().evaluate(XPATH_BREAK_AFTER_TRANSITION, node));
        // redirectAfterTransitionURL
        temp = ConfigUtils.getXPath().evaluate(XPATH_REDIRECT_AFTER_TRANSITION_URL, node);
        // Turns whatever ConfigUtils.isNull treats as empty into null, so callers only have to
        // test for null.
        this.redirectAfterTransitionURL = ConfigUtils.isNull(temp) ? null : temp;
    	// condition
        this.condition = new TransitionCondition(this, ConfigUtils.getXPath().evaluate(XPATH_CONDITION, node));
        // action
        this.action = new TransitionAction(this, ConfigUtils.getXPath().evaluate(XPATH_ACTION, node));
        // form
        this.form = new TransitionForm(this, ConfigUtils.getXPath().evaluate(XPATH_FORM, node));
        // params
        NodeList params = (NodeList)ConfigUtils.getXPath().evaluate(XPATH_PARAMS, node, XPathConstants.NODESET);
        this.params = ConfigUtils.getParams(params);
        // privs
        NodeList privNodeList = (NodeList)ConfigUtils.getXPath().evaluate(XPATH_PRIVS, node, XPathConstants.NODESET);
        // No priv elements gives null rather than an empty array, so callers of getPrivs must
        // check for null.
        if (privNodeList.getLength() == 0) {
            privs = null;
        } else {
            LinkedList<Long> privsList = new LinkedList<Long>();
            for (int i = 0; i < privNodeList.getLength(); i++) {
				// The process security object turns each priv element into a Long id.
				privsList.add(getProcess().getSecurity().getPrivId(privNodeList.item(i)));
			}
            // toArray yields an Object[] holding the Long values.
            privs = privsList.toArray();
        }
    }
    
    public TransitionAction getAction() {
        return action;
    }

    public TransitionCondition getCondition() {
        return condition;
    }

    public State getDestination() {
        return destination;
    }

    public TransitionForm getForm() {
        return form;
    }

    public State getSource() {
        return source;
    }

    public Boolean isBreakAfterTransition() {
        return breakAfterTransition;
    }

    public String getLabel() {
        return label;
    }

    public Object[] getPrivs() {
        return privs;
    }

    /**
     * 
     * @param name
     * @return Param object or NULL if no parameter with given name found
     */
    public Param getParam(String name) {
        return params != null ? params.get(name) : null;
    }

    /**
     * 
     * @param name
     * @return Param value or NULL if no parameter with given name found
     */
    public Object getParamValue(String name) {
        Param param = getParam(name);
        return param != null ? param.getValue() : null;
    }

    public TransitionsGroup getGroup() {
        return group;
    }

    public TransitionAction getSourceAction() {
        return sourceAction;
    }

    public String getRedirectAfterTransitionURL() {
        return redirectAfterTransitionURL;
    }

}
