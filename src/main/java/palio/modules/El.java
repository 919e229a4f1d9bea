package palio.modules;

import de.odysseus.el.ExpressionFactoryImpl;

import java.lang.reflect.Method;
import java.util.Properties;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.ValueExpression;

import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;
import palio.modules.el.PalioELContext;

/**
 * <p>Dostęp do kontekstu wyrażeń EL</p>
 */
public class El extends Module {
    
    /**
     * Identyfikator dla <code>getModuleData</code> oraz 
     * <code>setModuleData</code> bieżącego kontekstu EL. 
     */
    private final static String EL_CONTEXT_CURRENT_PARAM = El.class.getName();
    
    /**
     * Instancja fabryki wyrażeń EL
     */
    private final ExpressionFactory expressionFactory = new ExpressionFactoryImpl();
    
    /** rejestracja modułu */
    static {
        // Runs once when the class is loaded and registers it under the module name "el".
        ModuleManager.registerModule("el", El.class, 2);
    }
    
    /**
     * Konstruktor modułu.
     * @param instance obiekt instancji PALIO
     * @param parameters parametry inicjalizacyjne
     */
    public El(Instance instance, Properties parameters) {
        super(instance, parameters);
    }
    
    @Override
    public String getVersion() {
        return "1.0.0";
    }
    
    /** Zwraca instancję fabryki wyrażeń EL.
     * @return instancja fabryki wyrażeń EL
     */
    public ExpressionFactory getExpressionFactory() {
        return expressionFactory;
    }
    
    /** Zwraca kontekst wyrażeń EL bieżącego wykonywanego żądania. 
     * @return kontekst wyrażeń EL bieżącego wykonywanego żądania
     */
    public ELContext getContext() {
        Current current = Instance.getCurrent();
        // The context is kept in the current object's module data, keyed by this class name, so
        // each request has its own variables and functions.
        ELContext elContext = (ELContext) current.getModuleData(EL_CONTEXT_CURRENT_PARAM);
        // The context is created on first use and reused for the rest of the request.
        if (elContext == null) {
            elContext = new PalioELContext();
            current.setModuleData(EL_CONTEXT_CURRENT_PARAM, elContext);
        }
        return elContext;
    }
    
    /** Ustawia zmienną wyłącznie w bieżącym żądaniu. Typem zmiennej
     * jest klasa przekazanego obiektu.
     * @param name        nazwa zmiennej
     * @param value       wartość przypisana do zmiennej
     */
    public void setContextVariable(String name, Object value) {
        // The variable type comes from the value's runtime class, so a null value throws
        // NullPointerException.
        ValueExpression ve = expressionFactory
                .createValueExpression(value, value.getClass());
        getContext().getVariableMapper().setVariable(name, ve);
    }
    
    /** Ustawia funkcję wyłącznie w bieżącym żądaniu.
     * @param prefix      prefiks przestrzeni nazw (lub pusty łańcuch)
     * @param localName   nazwa funkcji w przestrzeni nazw
     * @param method      implementacja metody wykonywanej
     */
    public void setContextFunction(String prefix, String localName,
            Method method) {
        ((PalioELContext)this.getContext())
                .setFunction(prefix, localName, method);
    }
    
    /** Oblicza wartość wyrażenia EL.
     * @param expression  wyrażenie EL, np. "${var}"
     * @param returnClass oczekiwana klasa obiektu zwrotnego (lub <code>null</code> dla <code>Object.class</code>)
     * @return wartość wyrażenia
     */
    public Object get(String expression, Class<?> returnClass) {
        // A null returnClass means Object.class, so the result is returned without type coercion.
        ValueExpression ve = expressionFactory.createValueExpression(getContext(),
                expression, returnClass != null ? returnClass : Object.class);
        return ve.getValue(getContext());
    }
    
    /** Oblicza wartość wyrażenia EL.
     * @param expression  wyrażenie EL, np. "${var}"
     * @return wartość wyrażenia
     */
    public Object get(String expression) {
        return get(expression, null);
    }
    
    /** Ustawia wartość wyrażenia EL.
     * @param expression  wyrażenie EL, np. "${var}"
     * @param value       wartość do przypisania
     */
    public void set(String expression, Object value) {
        // The expression must be assignable, such as ${var} or ${bean.prop}; otherwise setValue
        // throws.
        ValueExpression ve = expressionFactory.createValueExpression(getContext(),
                expression, Object.class);
        ve.setValue(getContext(), value);
    }
}
