/*
 * Carries the data for one process execution on a thread: the process, the instance id, the
 * current state and transition, a parameter map and a pending auto transition. ProcessDispatcher
 * keeps it thread-local, and ProcessManager updates it while transitions run.
 */
package palio.modules.hetman;

import java.util.HashMap;
import java.util.Map;

public class ProcessExecutionContext {

    private final Process process;
    private final Object instanceId;
    private State currentState;
    private Transition currentTransition;
    private final Map<String, Object> params;
    /**
     * Cleared before each transition runs. If something sets it while actions run,
     * _executeTransition follows it after the state change.
     */
    private Transition autoTransition;

    public ProcessExecutionContext(Process process, Object instanceId, Map<String, Object> params) {
        this.process = process;
        this.instanceId = instanceId;
        // A null map becomes an empty map. A supplied map is used directly, so setParam writes
        // into the caller's map.
        this.params = params==null ? new HashMap<String, Object>() : params;
    }

    public Object getInstanceId() {
        return instanceId;
    }

    public Process getProcess() {
        return process;
    }

    public State getCurrentState() {
        return currentState;
    }

    public void setCurrentState(State currentState) {
        this.currentState = currentState;
    }

    public Transition getCurrentTransition() {
        return currentTransition;
    }

    public void setCurrentTransition(Transition currentTransition) {
        this.currentTransition = currentTransition;
    }

    public Object getParam(String name) {
        return params.get(name);
    }

    public void setParam(String name, Object value) {
        params.put(name, value);
    }

    public Transition getAutoTransition() {
        return autoTransition;
    }

    public void setAutoTransition(Transition autoTransition) {
        this.autoTransition = autoTransition;
    }

}
