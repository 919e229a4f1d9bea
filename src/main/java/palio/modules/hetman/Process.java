/*
 * Builds a process definition from an XML document. It reads the process name, prefix, manager
 * class and view/page names through XPath, loads connectors, and creates a State for each state
 * element. States nested in a subprocess element are grouped under that subprocess. When any
 * subprocess exists, the remaining states go into a MAIN subprocess. Once every state exists, each
 * one finishes its definition. Unless the process is built for a template, the manager and
 * dispatcher are then created.
 */
package palio.modules.hetman;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import palio.ClassMapping;
import palio.Instance;
import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.ProcessException;
import palio.modules.hetman.objects.ProcessBreak;
import palio.modules.hetman.objects.ProcessError;
import palio.modules.hetman.objects.ProcessView;
import palio.modules.hetman.pages.ProcessPage;
import palio.resources.PResources;

public class Process {

    private final String name;
    /**
     * Keyed by State.getId(). A later state with the same id replaces the earlier one in the map.
     */
    private final HashMap<String,State> states = new HashMap<String,State>();
    private final String prefix;
    private final Date definitionDate;
    private final Instance instance;
    private final ProcessView stateView;
    private final ProcessBreak breakView;
    private final ProcessPage processPage;
    private final ProcessError errorView;
    private final String managerClassName;
    private ProcessManager manager;
    private final ProcessDispatcher dispatcher;
    private final SecurityManager security;
    private final Object connectors[];
    /**
     * Stays null until a state inside a subprocess element is found. Whether it is null is the
     * flag read by subprcessesEnabled.
     */
    private HashMap<String, Subprocess> subprocesses = null;

    /**
     * Attribute expressions yield their string value, which is empty when the attribute is absent.
     * "//state" matches at any depth under states, so states nested in subprocess elements are
     * found too.
     */
    private static final String
            XPATH_PROCESS_NAME ="/process/@name",
            XPATH_PREFIX = "/process/@prefix",
            XPATH_MANAGER = "/process/@manager",
            XPATH_PROCESS_PAGE = "/process/@processPage",
            XPATH_VIEW = "/process/@stateView",
            XPATH_ERROR = "/process/@errorView",
            XPATH_BREAK = "/process/@breakView",
            XPATH_STATES = "/process/states//state",
            XPATH_CONNECTORS = "/process/connectors/connector";


    /**
     * Holds every state not declared inside a subprocess element. It is also the default when
     * getSubprocess gets a null or empty name.
     */
    public final static String MAIN_SUBPROCESS_NAME = "MAIN";

    /**
     * Uses forTemplate false, so the process manager and dispatcher are built.
     */
    public Process (Instance instance, String name, Document xml) throws PalioException, HetmanException, ProcessException {
        this(instance, name, xml, Boolean.FALSE);
    }

    /**
     * With forTemplate true the manager is not built and the dispatcher stays null. XPath failures
     * are rethrown as HetmanException.
     */
    public Process (Instance instance, String name, Document xml, Boolean forTemplate) throws PalioException, HetmanException, ProcessException {
        try {
            this.instance = instance;
            // A non-empty name argument overrides the document's name attribute. Null or "" falls
            // back to the attribute.
            this.name = (name!=null&&!name.equals("")) ? name : ConfigUtils.getXPath().evaluate(XPATH_PROCESS_NAME, xml);
            this.prefix=ConfigUtils.getXPath().evaluate(XPATH_PREFIX, xml);
            this.managerClassName = ConfigUtils.getXPath().evaluate(XPATH_MANAGER, xml);
            this.stateView = new ProcessView(this, ConfigUtils.getXPath().evaluate(XPATH_VIEW, xml));
            this.breakView = new ProcessBreak(this, ConfigUtils.getXPath().evaluate(XPATH_BREAK, xml));
            this.errorView = new ProcessError(this, ConfigUtils.getXPath().evaluate(XPATH_ERROR, xml));
            this.processPage = new ProcessPage(this, ConfigUtils.getXPath().evaluate(XPATH_PROCESS_PAGE, xml));

            NodeList connectors = (NodeList) ConfigUtils.getXPath().evaluate(XPATH_CONNECTORS, xml, XPathConstants.NODESET );
            this.connectors = ConfigUtils.getConnectors(connectors);
            NodeList statesList = (NodeList) ConfigUtils.getXPath().evaluate(XPATH_STATES, xml, XPathConstants.NODESET );
            for(int i=0;i<statesList.getLength();i++) {

                // A state belongs to a subprocess only when its direct parent element is named
                // "subprocess", ignoring case. States under parents with the same name attribute
                // share one Subprocess object, whose comment is taken from the first such parent.
                Node parentNode = statesList.item(i).getParentNode();
                Subprocess subprocess = null;
                if("subprocess".equalsIgnoreCase(parentNode.getNodeName())) {
                    if(subprocesses==null) {
                        subprocesses = new HashMap<String, Subprocess>();
                    }
                    String subprocessName = ConfigUtils.getAttribute(parentNode, "name");
                    if(!subprocesses.containsKey(subprocessName)) {
                        subprocess = new Subprocess(subprocessName, ConfigUtils.getComment(parentNode));
                        subprocesses.put(subprocessName, subprocess);
                    }
                    else {
                        subprocess = subprocesses.get(subprocessName);
                    }
                }
                // The subprocess is null here for top-level states. These get MAIN assigned later,
                // if subprocesses are enabled.
                State state = new State(this, subprocess, statesList.item(i));
                if(subprocess!=null) {
                    subprocess.addState(state);
                }
                states.put(state.getId(), state);
            }

            // Runs only if at least one subprocess element was seen. Each state without a
            // subprocess is added to MAIN and gets its back-reference set, so afterwards every
            // state has a subprocess.
            if(subprcessesEnabled()) {
                Subprocess mainSubprocess = new Subprocess(MAIN_SUBPROCESS_NAME, null);
                subprocesses.put(MAIN_SUBPROCESS_NAME, mainSubprocess);
                for(State state : states.values()) {
                    if(state.getSubprocess()==null) {
                        mainSubprocess.addState(state);
                        state.setSubprocess(mainSubprocess);
                    }
                }
            }

            // Assigned before the completeDefinition loop, so getSecurity() already returns it
            // while states complete their definitions.
            this.security = new SecurityManager(instance);
            // Runs only after all states and subprocesses have been created, so no state completes
            // while others are still missing from the map.
            for(State s : states.values()) {
                s.completeDefinition();
            }
            // The time this object was built. It is not taken from the document.
            definitionDate = new Date();
            if(!forTemplate) {
                setProcessManager(managerClassName);
                this.dispatcher = new ProcessDispatcher(this);
            }
            else {
                this.dispatcher = null;
            }
        }
        catch(XPathExpressionException ex) {
            throw new HetmanException(PResources.get("Module.Hetman.Error.DefinitionParserException"), ex);
        }
     }

    /**
     * Throws ProcessException for an unknown id instead of returning null.
     */
    public State getState(String id) throws ProcessException {
        State s = states.get(id);
        if (s == null) {
            throw new ProcessException(this,
                    PResources.get("Module.Hetman.Error.NoSuchState", id));
        } else {
            return s;
        }
    }

    /**
     * Builds the manager lazily. After clearProcessManager, the next call creates a new instance
     * from the stored class name.
     */
    public synchronized ProcessManager getProcessManager() throws HetmanException {
        if (manager == null) {
            setProcessManager(managerClassName);
        }
        return manager;
    }

    public synchronized void clearProcessManager() {
        manager = null;
    }

    /**
     * Maps the configured Palio class name to a Java class and calls its constructor that takes a
     * Process. Any Throwable, including the NoClassDefFoundError raised when no class is mapped,
     * becomes a HetmanException carrying the process name and the error text.
     */
    private synchronized void setProcessManager(String managerClassName) throws HetmanException {
        Class<? extends ProcessManager> clazz = ClassMapping.palioToJavaClass(managerClassName);
        try {

            if(clazz==null){
                throw new NoClassDefFoundError(managerClassName);
            }
            manager = clazz.getConstructor(Process.class).newInstance(this);
        }
        catch (Throwable ex){
            throw new HetmanException(
                PResources.get("Module.Hetman.Error.ProcessInitializationError",
                new Object[] {getName(), ex.toString()}), ex);
        }
    }

    /**
     * Null when the process was built for a template.
     */
    public ProcessDispatcher getProcessDispatcher() {
        return dispatcher;
    }


    public void executeProcess(Object processInstanceId, Map<String, Object> contextParameters) throws HetmanException {
        this.getProcessDispatcher().executeProcess(processInstanceId, contextParameters);
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public Date getDefinitionDate() {
        return definitionDate;
    }

    public Instance getInstance() {
        return this.instance;
    }

    /**
     * Looks up a logger named after the process on every call.
     */
    public Logger getLogger() {
        return palio.Logger.getLogger(getName());
    }

    public ProcessError getErrorView() {
        return errorView;
    }

    public ProcessView getStateView() {
        return stateView;
    }

    public ProcessBreak getBreakView() {
        return breakView;
    }

    public SecurityManager getSecurity() {
        return security;
    }

    public ProcessPage getProcessPage() {
        return this.processPage;
    }

    public Object[] getConnectors() {
        return connectors;
    }

    /**
     * Returns the live map, so changes to it are seen by getState.
     */
    public HashMap<String,State> getStates() {
        return states;
    }

    /**
     * Once a manager exists, gives its real Java class name. Before that, it gives the configured
     * name as written in the document.
     */
    public synchronized String getManagerClassName() {
        if(manager!=null){
            return manager.getClass().getName();
        }
        else {
            return managerClassName;
        }
    }

    public Subprocess getMainSubprocess() throws ProcessException {
        return getSubprocess(MAIN_SUBPROCESS_NAME);
    }

    /**
     * Throws if subprocesses are disabled or the name is unknown. A null or empty name selects
     * MAIN.
     */
    public Subprocess getSubprocess(String subprocessName) throws ProcessException {
        if(!subprcessesEnabled())
            throw new ProcessException(this, PResources.get("Module.Hetman.Error.SubprocessesDisabled"));
        if(subprocessName==null || subprocessName.equals("")) {
            subprocessName = MAIN_SUBPROCESS_NAME;
        }
        Subprocess subprocess = subprocesses.get(subprocessName);
        if(subprocess == null)
            throw new ProcessException(this, PResources.get("Module.Hetman.Error.NoSuchSubprocess", subprocessName));
        return subprocess;
    }

    public boolean subprcessesEnabled() {
        return subprocesses != null;
    }

    /**
     * Collects every transition that can lead to refState through any chain of predecessors and
     * returns their source states. Example: with A→B→C and refState C, the transitions are A→B and
     * B→C, giving {A,B}. C is in the set only if a cycle leads back to it, and the flag then adds
     * or removes it.
     */
    public HashSet<State> getStatesBefore(State refState, boolean includeRefState) throws ProcessException {
        HashSet<Transition> transitions =  new HashSet<Transition>();
        transitions.addAll(getTransitionsTo(transitions, refState));
        HashSet<State> rslt = new HashSet<State>();
        for(Transition transition : transitions) {
            rslt.add(transition.getSource());
        }
        if(includeRefState) {
            rslt.add(refState);
        }
        else {
            rslt.remove(refState);
        }
        return rslt;
    }

    /**
     * Depth-first walk over predecessor states, using each source's transition to destState. The
     * shared set skips transitions already seen, so cycles end the recursion.
     */
    private HashSet<Transition> getTransitionsTo(HashSet<Transition> transitions, State destState) throws ProcessException {
        for(State state : destState.getSourceStates()) {
            Transition transition = state.getTransition(destState.getId());
            if(transitions.contains(transition)) {
                continue;
            }
            transitions.add(transition);
            transitions.addAll(getTransitionsTo(transitions, state));
        }
        return transitions;
    }

    /**
     * Mirror of getStatesBefore, following outgoing transitions. Example: with A→B→C and refState
     * A, the result is {B,C}.
     */
    public HashSet<State> getStatesAfter(State refState, boolean includeRefState) throws ProcessException {
        HashSet<Transition> transitions =  new HashSet<Transition>();
        transitions.addAll(getTransitionsFrom(transitions, refState));
        HashSet<State> rslt = new HashSet<State>();
        for(Transition transition : transitions) {
            rslt.add(transition.getDestination());
        }
        if(includeRefState) {
            rslt.add(refState);
        }
        else {
            rslt.remove(refState);
        }
        return rslt;
    }

    /**
     * Follows each outgoing transition to its destination. Transitions already in the shared set
     * are skipped, so a loop such as B→A→B stops.
     */
    private HashSet<Transition> getTransitionsFrom(HashSet<Transition> transitions, State srcState) throws ProcessException {
        for(Transition transition : srcState.getTransitions().values()) {
            if(transitions.contains(transition)) {
                continue;
            }
            transitions.add(transition);
            transitions.addAll(getTransitionsFrom(transitions, transition.getDestination()));
        }
        return transitions;
    }
}
