package palio.compiler;

import palio.Current;
import palio.Instance;
import palio.PalioException;

public class PObjectByIdCaller extends ParamsContainer {
    private final Long ID;
    private final Object[] params;

    public Long getID() { return ID; }
    public Object[] getParams() { return params; }

    /**
     * Creates PalioObject caller.
     * @param ID the ID of the PalioObject to call
     * @param params the compiling expressions that are parameters of the method call
     */
    public PObjectByIdCaller(Long ID, Object[] params, int pos) {
        super(pos);
        this.ID = ID;
        this.params = params;
    }

    /**
     * Executes selected PalioObject.
     * @return the value returned by the PalioObject.
     */
    public Object execute() throws PalioException {
        final Current curr = Instance.getCurrent();
        curr.getObjectExecutionContext().setActual(this);
        return curr.getInstance().getObject(ID).execute(prepareParams(params));
    }

    public final String toString() {
        return new StringBuffer(20).append("$*").append(ID).toString();
    }
}
