package evvotix.commons.bind;

import java.beans.PropertyEditor;
import java.util.Map;

public abstract class DataBinder {

    private Object target;
    private BindingResult bindingResult;

    public DataBinder(Object target) {
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public BindingResult getBindingResult() {
        return bindingResult;
    }

    public void setBindingResult(BindingResult bindingResult) {
        this.bindingResult = bindingResult;
    }

    public Boolean bindingSuccessful() {
        return bindingResult == null || bindingResult.bindingSuccessful();
    }

    /**
     * Bind the given property values to this binder's target.
     * @param   parameters Map of property values keyed by property name
     * @return  bound object
     * @throws  BindingException In case of invalid binding.
     *          Data binding errors which should be resolvable by the end user are
     *          collected in the {@link BindingResult} instead.
     */
    public abstract Object bind(Map<String, Object> parameters) throws BindingException;

    /**
     * Register a custom {@link java.beans.PropertyEditor} for properties of a given type.
     * @param propertyClass the property type
     * @param field the property field
     * @param propertyEditor the editor to register
     */
    public abstract void registerEditor(Class<?> propertyClass, String field, PropertyEditor propertyEditor);

    /**
     * Register a custom {@link java.beans.PropertyEditor} for all properties of a given type.
     * @param propertyClass the property type
     * @param propertyEditor the editor to register
     */
    public abstract void registerEditor(Class<?> propertyClass, PropertyEditor propertyEditor);

    /**
     * Find a custom property editor for the given type.
     * @param propertyClass property type
     * @return property editor
     */
    public abstract PropertyEditor lookupEditor(Class<?> propertyClass);

    /**
     * Find a custom property editor for the given type.
     * @param propertyClass property type
     * @param field the property field
     * @return property editor
     */
    public abstract PropertyEditor lookupEditor(Class<?> propertyClass, String field);
}
