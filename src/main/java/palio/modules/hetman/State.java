/*
 * Models one state of a process definition read from an XML node, with its flags, view, parameters
 * and outgoing transitions. Loading happens in two steps: load reads the state's own attributes
 * and keeps the node, then completeDefinition walks the transition elements. That second step
 * builds a Transition for each element and collects those under a group element into named
 * TransitionsGroup objects. Transitions are keyed by destination state id, which getTransition and
 * getSourceStates depend on. getSourceStates scans every state of the process to find which ones
 * lead here, and caches the answer.
 */
package palio.modules.hetman;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchTransitionException;
import palio.modules.hetman.exceptions.ProcessException;
import palio.modules.hetman.objects.StateView;
import palio.resources.PResources;

public class State extends ProcessElement {

    private String id;

    /**
     * Keyed by destination state id, in the order the transition elements appear; a second
     * transition to the same destination replaces the first but keeps the first one's position.
     */
    private LinkedHashMap<String, Transition> transitions = new LinkedHashMap<String, Transition>();

    private HashMap<String, Param> params;

    private LinkedHashMap<String, TransitionsGroup> groups = new LinkedHashMap<String, TransitionsGroup>();

    /**
     * Stays null until getSourceStates first fills it; nothing clears it afterwards.
     */
    private ArrayList<State> sourceStates = null;

    private Subprocess subprocess;
    
    private StateView view;

    private Boolean first;

    private Boolean last;
    
    private Boolean success;
    
    /**
     * Kept from load only so completeDefinition can read the transition elements;
     * completeDefinition sets it to null when done.
     */
    private Node node;
    
    private static final String XPATH_TRANSITIONS = "transitions//transition";

    private static final String XPATH_PARAMS = "params/param";

    private static final String XPATH_ID = "@id";

    private static final String XPATH_NAME = "@name";

    private static final String XPATH_VIEW = "@view";

    private static final String XPATH_FIRST = "@first";

    private static final String XPATH_LAST = "@last";
    
    private static final String XPATH_SUCCESS = "@success";

    public State(Process process, Subprocess subprocess, Node node) throws HetmanException, ProcessException, PalioException {
    	super(process, node);
        this.subprocess = subprocess;
    }
    
    @Override
	protected void load(Node node) throws XPathExpressionException, HetmanException {
    	// id
        String temp = ConfigUtils.getXPath().evaluate(XPATH_ID, node);
        // Falls back to @name when ConfigUtils.isNull reports @id as missing, so a definition that
        // only gives @name still yields an id.
        if (ConfigUtils.isNull(temp)) {
            temp = ConfigUtils.getXPath().evaluate(XPATH_NAME, node);
        }
        this.id = temp;
    	// view
        this.view = new StateView(this, ConfigUtils.getXPath().evaluate(XPATH_VIEW, node));
        // first
        this.first = Boolean.valueOf(ConfigUtils.getXPath().evaluate(XPATH_FIRST, node));
        // last
        this.last = Boolean.valueOf(ConfigUtils.getXPath().evaluate(XPATH_LAST, node));
        // success
        temp = ConfigUtils.getXPath().evaluate(XPATH_SUCCESS, node);
        // Unlike first and last, a missing or empty @success defaults to true; any other text goes
        // through Boolean.valueOf, so values such as yes or 1 give false.
        this.success = (temp == null || "".equals(temp)) ? true : Boolean.valueOf(temp);
        // params
        NodeList paramNodeList = (NodeList)ConfigUtils.getXPath().evaluate(XPATH_PARAMS, node, XPathConstants.NODESET);
        params = ConfigUtils.getParams(paramNodeList);
        this.node = node;
	}
    
    /**
     * Must run after load while node is still set, and only once, because it clears node at the
     * end. Each Transition looks up its destination through getProcess().getState, so this runs
     * when those states can be found there.
     */
    void completeDefinition() throws PalioException, ProcessException, HetmanException {
        try {
         	// transitions
            NodeList transitionNodeList = (NodeList)ConfigUtils.getXPath().evaluate(XPATH_TRANSITIONS, node, XPathConstants.NODESET);
            for (int j = 0; j < transitionNodeList.getLength(); j++) {
                TransitionsGroup transitionsGroup = null;
                // check if it's a group
                Node parentNode = transitionNodeList.item(j).getParentNode();
                // A transition joins a group only when its direct parent element is named group,
                // in any letter case; an element nested any deeper stays ungrouped.
                if ("group".equalsIgnoreCase(parentNode.getNodeName())) {
                    String name = ConfigUtils.getXPath().evaluate(XPATH_NAME, parentNode);
                    if (name == null || name.equals("")) {
                        throw new HetmanException(PResources.get("Module.Hetman.Error.NoTransitionsGroupName"));
                    }
                    // Group elements that share a name merge into one TransitionsGroup, whose form
                    // comes from the first such element met.
                    if (!groups.containsKey(name)) {
                        transitionsGroup = new TransitionsGroup(getProcess(), name, parentNode);
                        groups.put(name, transitionsGroup);
                    } else {
                        transitionsGroup = groups.get(name);
                    }
                }
                Transition transition = new Transition(this, transitionNodeList.item(j), transitionsGroup);
                if (transitionsGroup != null) {
                    transitionsGroup.addTransition(transition);
                }
                // With two transitions to state b, the later one replaces the earlier in this map,
                // although each was already added to its group.
                transitions.put(transition.getDestination().getId(), transition);
            }
            // node not needed anymore:
            node = null;
        } catch (XPathExpressionException ex) {
            throw new HetmanException(PResources.get("Module.Hetman.Error.DefinitionParserException"), ex);
        }
    }

    public String getId() {
        return this.id;
    }

    /**
     * 
     * @return State id
     * @deprecated
     */
    @Deprecated
    public String getName() {
        return getId();
    }

    public Transition getTransition(String destinationStateId) throws ProcessException {
        // The destination state is looked up only so the exception can name it when no transition
        // leads there.
        State destState = getProcess().getState(destinationStateId);
        Transition t = transitions.get(destinationStateId);
        if (t == null) {
            throw new NoSuchTransitionException(getProcess(), PResources.get("Module.Hetman.Error.NoSuchTransition"), this, destState);
        } else {
            return t;
        }
    }

    public TransitionsGroup getGroup(String name) throws ProcessException {
    	TransitionsGroup g = groups.get(name);
        if (g == null) {
            throw new ProcessException(getProcess(), PResources.get("Module.Hetman.Error.NoSuchGroup", name));
        } else {
            return g;
        }
    }

    public Map<String, Transition> getTransitions() {
        return transitions;
    }

    /**
     * Replaces the whole map; any sourceStates list already cached by another state is not
     * recomputed.
     */
    public void setTransitions(LinkedHashMap<String, Transition> transitions) {
        this.transitions = transitions;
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

    public LinkedHashMap<String, TransitionsGroup> getGroups() {
        return groups;
    }

    /**
     * 
     * @return List of State objects which can transit to that state
     */
    public synchronized ArrayList<State> getSourceStates() {
        // Computed once under the lock and then reused, so a call made before every state has run
        // completeDefinition keeps an incomplete list. A state counts as a source when its
        // transitions map has this id as a key: if states a and c both lead to b, b gets [a, c] in
        // the iteration order of getProcess().getStates().
        if (sourceStates == null) {
            ArrayList<State> sourceStates = new ArrayList<State>();
            for (State state : getProcess().getStates().values()) {
                if (state.getTransitions().containsKey(getId())) {
                    sourceStates.add(state);
                }
            }
            this.sourceStates = sourceStates;
        }
        return this.sourceStates;
    }
    
    public Subprocess getSubprocess() {
        return subprocess;
    }

    void setSubprocess(Subprocess subprocess) {
        this.subprocess = subprocess;
    }

    public StateView getView() {
        return view;
    }

    public Boolean isFirst() {
        return first;
    }

    public Boolean isLast() {
        return last;
    }
    
    public Boolean isSuccess() {
		return success;
	}

}
