/*
 * Serves one request for a process instance. It installs a thread-local execution context and asks
 * the manager for the instance's current state, per subprocess when subprocesses are enabled. It
 * picks a transition from the request parameters and runs it inside a transaction. Depending on
 * the outcome it shows the break view, redirects, shows the state view or shows the error view.
 * The previous thread context is always restored at the end.
 */
package palio.modules.hetman;

import java.util.Map;

import palio.Instance;
import palio.PalioException;
import palio.modules.Page;
import palio.modules.Palio;
import palio.modules.hetman.exceptions.BussinessException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.ProcessException;
import palio.resources.PResources;

public class ProcessDispatcher {

    /**
     * Either the value names the destination state id, or a parameter key "HTransition_<id>"
     * carries the id in its own name.
     */
    public final static String TRANSITION_PARAMETER = "HTransition";
    /**
     * The subprocess name. If it is absent or empty, Process.getSubprocess resolves it to MAIN.
     */
    public final static String SUBPROCESS_PARAMETER = "HSubprocess";
    private final Process process;

    public ProcessDispatcher(Process process) {
        this.process = process;
    }


    /**
     * One context per thread. executeProcess and ProcessManager.executeTransition save the
     * previous context and restore it, so nested runs do not leak their context.
     */
    private static ThreadLocal<ProcessExecutionContext> processExecutionContexts = new ThreadLocal<ProcessExecutionContext>();

    public static ProcessExecutionContext getProcessExecutionContext() throws HetmanException {
        return processExecutionContexts.get();
    }

    static void setProcessExecutionContext(ProcessExecutionContext context) {
        processExecutionContexts.set(context);
    }

    /**
     * Replaces the thread's context without saving the previous one.
     */
    static void createProcessExecutionContext(Process process, Object processInstanceId, Map<String, Object> contextParameters) {
        ProcessExecutionContext context = new ProcessExecutionContext(process, processInstanceId, contextParameters);
        setProcessExecutionContext(context);
    }

    /**
     * A null instance id is rejected inside the try block. The exception therefore reaches the
     * error view instead of the caller.
     */
    void executeProcess(Object processInstanceId, Map<String, Object> contextParameters) throws HetmanException {
        ProcessExecutionContext oldContext = getProcessExecutionContext();
        try {
            if(processInstanceId == null) {
                throw new HetmanException(PResources.get("Module.Hetman.Error.NoProcessInstanceId"));
            }
            ProcessExecutionContext context = new ProcessExecutionContext(process, processInstanceId, contextParameters);
            setProcessExecutionContext(context);
            State state;
            if(!process.subprcessesEnabled()) {
                state = process.getProcessManager().getInstanceState(processInstanceId);
            }
            else {
                state = process.getProcessManager().getInstanceState(processInstanceId, detectSubprocess());
            }
            if(state==null) {
                throw new HetmanException(PResources.get("Module.Hetman.Error.NoInstanceCurrentState"));
            }
            context.setCurrentState(state);
            Transition transition = detectTransition(state);
            Result rslt = null;
            // rslt stays null when no transition was detected. An unsuccessful transition skips
            // break and redirect but still passes its messages to the state view.
            if(transition!=null && (rslt = process.getProcessManager().executeTransition(processInstanceId, transition, Boolean.TRUE)).isSuccessful()) {
                // The context's current transition is the last one run. That can be an auto
                // transition chained by _executeTransition, so its break and redirect settings are
                // the ones that apply.
                Transition lastTransition = context.getCurrentTransition();
                if(lastTransition!=null) {
                    if(lastTransition.isBreakAfterTransition()) {
                        process.getBreakView().execute(processInstanceId, rslt.getMessage());
                        return;
                    }
                    else if(lastTransition.getRedirectAfterTransitionURL() != null)
                    {
                        // The redirect setting is trimmed and executed as Palio code, and its
                        // output is used as the target URL.
                        String url = Palio.executeToBuffer(lastTransition.getRedirectAfterTransitionURL().trim());
                        Page.redirectObject(url);
                        return;
                    }
                }
            }
            process.getStateView().execute(processInstanceId,
                    rslt!=null?rslt.getMessage():null, rslt!=null?rslt.getErrorMessage():null);
        }
        catch (PalioException ex) {
            // A business failure is shown in the state view as an error message. A HetmanException
            // from that view propagates, and any other exception from it is dropped. Other
            // PalioExceptions go to the error view with their cause when they have one.
            if (ex.getCause() instanceof BussinessException) {
                try {
                    process.getStateView().execute(processInstanceId,
                        null, ex.getCause().getMessage());
                } catch (HetmanException ex_inner) {
                    throw ex_inner;
                } catch (Exception ex_inner) {
                }
            } else {
                executeErrorView(processInstanceId, ex.getCause() != null ? ex.getCause() : ex);
            }
        } catch (Exception ex) {
            executeErrorView(processInstanceId, ex);
        }
        finally {
            // Restores the outer context even after a break, a redirect or an error.
            processExecutionContexts.set(oldContext);
        }
    }

    /**
     * A HetmanException from the error view propagates. Any other exception it throws is
     * swallowed.
     */
    private void executeErrorView(Object processInstanceId, Throwable ex) throws HetmanException {
        try {
            process.getErrorView().execute(processInstanceId, ex);
        } catch (HetmanException errors) {
            throw errors;
        } catch (Exception errors) {
        }
    }

    /**
     * Checks in order: the HTransition value as a destination id, then HTransition_<id> for each
     * transition of the state, then any parameter key with that prefix. Example: a parameter
     * "HTransition_approve" matches in the second step when the state has "approve", otherwise the
     * third step returns "approve". Returns null when none is found.
     */
    private Transition detectTransition(State s) throws ProcessException {
        Object dest = Palio.getParam(TRANSITION_PARAMETER);
        if(dest!=null){
            return s.getTransition(dest.toString());
        }
        for(String t : s.getTransitions().keySet()){
            dest = Palio.getParam(TRANSITION_PARAMETER + "_" + t);
            if(dest!=null){
                return s.getTransition(t);
            }
        }
        dest = detectTransitionParameter();
        if(dest!=null){
            return s.getTransition(dest.toString());
        }
        return null;
    }

    /**
     * When several keys match, the iteration order of the parameter map decides which wins.
     * replace strips every occurrence of the prefix from the key.
     */
    private String detectTransitionParameter(){
        for(String key : Instance.getCurrent().getParams().keySet()){
            if(key.startsWith(TRANSITION_PARAMETER + "_")){
                    return key.replace(TRANSITION_PARAMETER + "_", "");
            }
        }
        return null;
    }

    private Subprocess detectSubprocess() throws ProcessException {
        String subprocessName = (String)Palio.getParam(SUBPROCESS_PARAMETER);
        return process.getSubprocess(subprocessName);
    }

}
