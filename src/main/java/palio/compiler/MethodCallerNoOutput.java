/*
 * Subclasses MethodCaller without adding behavior, forwarding the module, reflected method,
 * parameters and position unchanged to its constructor.
 */
package palio.compiler;

import java.lang.reflect.Method;

public class MethodCallerNoOutput extends MethodCaller {
    public MethodCallerNoOutput(Object module, Method method, Object[] params, int pos) {
        super(module, method, params, pos);
    }
}
