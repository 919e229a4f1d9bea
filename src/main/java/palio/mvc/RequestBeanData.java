/*
 * Descriptor for a handler parameter annotated @RequestBean, pairing the parameter's declared type
 * with that annotation.
 */
package palio.mvc;

import evvotix.mvc.annotations.RequestBean;

public class RequestBeanData
        extends RequestHandlerParamData
{
    private final RequestBean annotation;

    public RequestBeanData(Class<?> paramClass, RequestBean annotation)
    {
        super(paramClass);
        this.annotation = annotation;
    }

    public RequestBean getAnnotation()
    {
        return annotation;
    }
}
