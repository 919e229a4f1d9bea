package palio.compiler;

import palio.Current;
import palio.Instance;
import palio.PalioException;

public class PObjectByCodeCaller extends ParamsContainer {
    private final String code;
    private final Object[] params;

    public String getCode() { return code; }
    public Object[] getParams() { return params; }

    /**
     * Creates PalioObject caller.
     * @param code   the code of the PalioObject to call
     * @param params the compiling expressions that are parameters of the method call
     */
    public PObjectByCodeCaller(String code, Object[] params, int pos) {
        super(pos);
        this.code = code;
        this.params = params;
    }

    /**
     * Executes selected PalioObject.
     * @return the value returned by the PalioObject.
     */
    public Object execute() throws PalioException {
        final Current curr = Instance.getCurrent();
        // Register this caller as the current one before parameters are evaluated, as MethodCaller
        // does.
        curr.getObjectExecutionContext().setActual(this);
        Instance instance = curr.getInstance();
        // The code is resolved to an object through the instance's code cache on every execution,
        // not once at construction.
        return instance.getObject(instance.getElementByCodeCache().getElementByCode(Instance.OBJECT, code)).execute(prepareParams(params));
    }

    public final String toString() {
        return new StringBuffer(20).append("$*").append(code).toString();
    }
}
