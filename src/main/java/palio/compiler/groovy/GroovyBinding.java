package palio.compiler.groovy;

import groovy.lang.Binding;

import java.util.Map;

/**
 * Groovy Binding mechanism. Used to bind variables for given invocation
 * of Groovy class method.
 * <p>
 * Injects two special variables:
 * <dl>
 * <dt>params</dt>
 * <dd>Palio Map passed when method is being called</dd>
 * <dt>args</dt>
 * <dd>Array of Object, arguments passed when method is being called.</dd>
 * </dl>
 */
public class GroovyBinding extends Binding
{
    public GroovyBinding(Map params, Object[] args)
    {
        setVariable("params", params);
        setVariable("args", args);
    }
    
}
