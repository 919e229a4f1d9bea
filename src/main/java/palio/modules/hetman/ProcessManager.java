/*
 * Abstract base for storing and changing the state of process instances. Subclasses provide lookup
 * and change of the current state. This class runs transitions: it finds the transition toward a
 * destination, optionally wraps it in a SQL transaction, checks privileges, runs the condition and
 * actions, changes the state, and follows any auto transition. Each step needs the thread-local
 * execution context.
 */
package palio.modules.hetman;

import java.util.Map;

import palio.PalioException;
import palio.modules.Sql;
import palio.modules.hetman.exceptions.BussinessException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.InsufficientPrivilegesException;
import palio.modules.hetman.exceptions.ProcessException;
import palio.resources.PResources;

public abstract class ProcessManager {

    private final Process process;

    public ProcessManager(Process process) {
        this.process = process;
    }

    public Process getProcess() {
        return process;
    }

    public abstract State getInstanceState(Object instanceId) throws PalioException;
    /**
     * Returns null by default, meaning no state is known within the subprocess. Managers that
     * support subprocesses override this.
     */
    public State getInstanceState(Object instanceId, Subprocess subprocess) throws PalioException {
        return null;
    }

    /**
     * Allows every instance by default.
     */
    public Result checkCommonCondition(Object instanceId) throws PalioException {
        return Result.TRUE;
    }

    public abstract void changeInstanceState(Object instanceId, State dest) throws PalioException;

    public void createProcessExecutionContext(Object instanceId, Map<String, Object> contextParameters) {
        ProcessDispatcher.createProcessExecutionContext(getProcess(), instanceId, contextParameters);
    }

    /**
     * Finds the transition from the instance's current state to destinationState. With
     * subprocesses, the current state inside the destination's subprocess is used first, falling
     * back to the overall state when that is null. A fresh context is installed for the call and
     * the previous one restored.
     */
    public Result executeTransition(Object instanceId,
            State destinationState,
            Map<String, Object> contextParameters,
            Boolean createOwnTransaction)
            throws PalioException, HetmanException, ProcessException, BussinessException {

        ProcessExecutionContext oldContext = ProcessDispatcher.getProcessExecutionContext();
        try {
            ProcessExecutionContext newContext = new ProcessExecutionContext(process, instanceId, contextParameters);
            ProcessDispatcher.setProcessExecutionContext(newContext);
            Transition transition;
            if(!process.subprcessesEnabled()) {
                transition = getInstanceState(instanceId).getTransition(destinationState.getId());
            }
            else {
                State currentStateInSubprocess = getInstanceState(instanceId, destinationState.getSubprocess());
                if(currentStateInSubprocess==null) {
                    transition = getInstanceState(instanceId).getTransition(destinationState.getId());
                }
                else {
                    transition = currentStateInSubprocess.getTransition(destinationState.getId());
                }
            }
            return executeTransition(instanceId, transition, createOwnTransaction);
        } finally {
            ProcessDispatcher.setProcessExecutionContext(oldContext);
        }
    }

    /**
     * Requires a context already installed. A null transition returns Result.FALSE without
     * touching SQL. With createOwnTransaction true, the transaction is committed on success,
     * rolled back on failure or on HetmanException/PalioException, and always stopped. Connectors
     * are added in either case.
     */
    Result executeTransition(Object processInstanceId, Transition transition, Boolean createOwnTransaction)
            throws PalioException, HetmanException, BussinessException, ProcessException {
        ProcessExecutionContext context = ProcessDispatcher.getProcessExecutionContext();
        if(context == null) {
            throw new HetmanException(PResources.get("Module.Hetman.Error.NoProcessExecutionContext"));
        }
        if (transition != null) {
            Sql sql = (Sql) process.getInstance().getModule("sql");
            try {
                try {
                    if (createOwnTransaction) {
                        sql.transactionStart();
                    }
                    if (process.getConnectors() != null) {
                        sql.transactionAdd(process.getConnectors());
                    }
                    Result rslt = _executeTransition(processInstanceId, transition);
                    if (createOwnTransaction) {
                        if (rslt.isSuccessful()) {
                            sql.commit();
                        } else {
                            sql.rollback();
                        }
                    }
                    return rslt;

                } catch (HetmanException ex) {
                    if (createOwnTransaction) {
                        sql.rollback();
                    }
                    throw ex;
                } catch (PalioException ex) {
                    if (createOwnTransaction) {
                        sql.rollback();
                    }
                    throw ex;
                }
            } finally {
                if (createOwnTransaction) {
                    sql.transactionStop();
                }
            }
        } else {
            return Result.FALSE;
        }
    }

    /**
     * Records the source and transition in the context, clears any auto transition and checks
     * privileges. Then the condition, source action and action run in turn, and each must succeed
     * before the next. After the action, the state is changed and a set auto transition is run
     * recursively, its result replacing this one. Example: if the source action fails, its result
     * is returned and the state is unchanged.
     */
    private Result _executeTransition(Object instanceId, Transition transition) throws HetmanException, InsufficientPrivilegesException, PalioException {
        ProcessExecutionContext context = ProcessDispatcher.getProcessExecutionContext();
        context.setCurrentState(transition.getSource());
        context.setCurrentTransition(transition);
        context.setAutoTransition(null);
        if(!process.getSecurity().hasPriv(transition.getPrivs())) {
            throw new InsufficientPrivilegesException(process, process.getSecurity().getLoggedUserId(), transition);
        }
        Result rslt = transition.getCondition().execute(instanceId);
        if (rslt.isSuccessful()) {
            try {
                rslt = transition.getSourceAction().execute(instanceId);
                if (rslt.isSuccessful()) {
                    rslt = transition.getAction().execute(instanceId);
                    if (rslt.isSuccessful()) {
                        changeInstanceState(instanceId, transition.getDestination());
                        context.setCurrentState(transition.getDestination());
                        if(context.getAutoTransition()!=null) {
                            rslt = _executeTransition(instanceId, context.getAutoTransition());
                        }
                    }
                }
                return rslt;
            } catch (HetmanException ex) {
                throw ex;
            } catch (PalioException ex) {
                throw ex;
            }
        }
        return rslt;
    }

    /**
     * True only when the instance has a state in the subprocess and that state is last. A null
     * state gives false.
     */
    public Boolean isSubprocessFinished(Object instanceId, Subprocess subprocess) throws PalioException, ProcessException  {
        State currentStateInSubprocess = getInstanceState(instanceId, subprocess);
        return currentStateInSubprocess!=null && currentStateInSubprocess.isLast();
    }

    /**
     * Also requires that the last state is marked successful.
     */
    public Boolean isSubprocessFinishedSuccessfully(Object instanceId, Subprocess subprocess) throws PalioException, ProcessException  {
        State currentStateInSubprocess = getInstanceState(instanceId, subprocess);
        return currentStateInSubprocess!=null && currentStateInSubprocess.isLast() && currentStateInSubprocess.isSuccess();
    }
}
