/*
 * Carries what one execution of a PObject needs: the object, its call arguments, a map of named
 * local values and the current ParamsContainer. clone gives a context that shares the object and
 * argument array but has its own copy of the locals map.
 */
package palio;

import html.ValidParameterReader;

import java.util.HashMap;

import palio.compiler.ParamsContainer;
import palio.pelements.PObject;

/**
 * This class contains all required information to execute PObject.
 */
public class ObjectExecutionContext {
    private final PObject object;
    private final Object[] params;
    private final HashMap<String,Object> locals;
    
    /**
     * Not set by either constructor and not copied by clone, so it stays null until setActual is
     * called.
     */
    private ParamsContainer actual;

    ParamsContainer getActual() {
        return actual;
    }

    public void setActual(ParamsContainer actual) {
        this.actual = actual;
    }
    
    public PObject getObject(){
        return object;
    }
    public Long getID(){
        return (object != null) ? object.getID() : null;
    }
    public String getCode(){
        return (object != null) ? object.getCode() : null;
    }
    /**
     * Returns the object's compatible value truncated to int, or -1 when there is no object or the
     * object has no such value.
     */
    public int getCompatible(){
        // KONWENCJA - zakładamy, iż identyfikatory obiektów nie będą liczbami ujemnymi
        if (object != null) {
            Long objectCompatible = object.getCompatible();
            if (objectCompatible != null) return objectCompatible.intValue();
        }
        return -1;
    }
    
    public Object[] getParams(){
        return params;
    }
    public int getParamsCount(){
        return (params != null) ? params.length : 0;
    }
    public Object getLocal(String name){
        return locals.get(name);
    }
    /**
     * The name is normalized by ValidParameterReader.getParameterName before storing, while
     * getLocal looks the name up as passed.
     */
    public void setLocal(String name, Object value){
        locals.put(ValidParameterReader.getParameterName(name), value);
    }
    public ObjectExecutionContext(PObject object, Object[] params){
        this.object = object;
        this.params = params;
        locals = new HashMap<String,Object>();
    }
    private ObjectExecutionContext(PObject object, Object[] params, HashMap<String,Object> locals){
        this.object = object;
        this.params = params;
        // HashMap.clone is shallow: the new context gets its own map, so later setLocal calls
        // don't leak between contexts, but the stored values are shared.
        this.locals = (HashMap<String,Object>) locals.clone();
    }
    @Override
    public ObjectExecutionContext clone(){
        return new ObjectExecutionContext(object, params, locals);
    }
}
