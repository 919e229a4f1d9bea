/*
 * Records one property that failed to bind: the target name, its raw input value, the causing
 * exception and a message key derived from the fault type. getLocalizedMessage resolves that key
 * through the lang module.
 */
package evvotix.commons.bind;

import palio.Groovy;
import palio.PalioException;
import palio.modules.Lang;

public class BindingFault {

    public static final String FAULT_TYPE_CONVERSION = "conversion";
    public static final String FAULT_TYPE_OTHER      = "other";

    private final String    propertyName;
    private final Object propertyRawValue;
    private final String    message;
    private final Exception cause;

    /**
     * Only the message key built from faultType is kept; faultType itself is not stored.
     */
    public BindingFault(String targetName, Object propertyRawValue, String faultType, Exception cause) {
        this.propertyName     = targetName;
        this.propertyRawValue = propertyRawValue;
        this.message          = buildBindingFaultMessage(faultType);
        this.cause            = cause;
    }

    public String getPropertyName() {
        return propertyName;
    }
    
    public Object getPropertyRawValue() {
        return propertyRawValue;
    }

    public String getMessage() {
        return message;
    }

    public Exception getCause() {
        return cause;
    }

    public String getLocalizedMessage() throws PalioException {
        return ((Lang) Groovy.module("lang")).getTranslation(message);
    }

    /**
     * The key joins the qualified class name and the type with a dot, so "conversion" yields
     * "evvotix.commons.bind.BindingFault.conversion".
     */
    public static String buildBindingFaultMessage(String faultType) {
        return BindingFault.class.getName() + "." + faultType;
    }
}
