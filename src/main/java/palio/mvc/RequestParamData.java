/*
 * Descriptor for a handler parameter annotated @RequestParam. Its isRequired answer is what
 * RequestHandlerData counts.
 */
package palio.mvc;

import evvotix.mvc.annotations.RequestParam;

public class RequestParamData
        extends RequestHandlerParamData
{
    private final RequestParam annotation;

    public RequestParamData(Class<?> paramClass, RequestParam annotation)
    {
        super(paramClass);
        this.annotation = annotation;
    }

    public RequestParam getAnnotation()
    {
        return annotation;
    }

    public boolean isRequired()
    {
        // The constructor accepts a null annotation, and that case counts as not required.
        if (getAnnotation() != null) {
            return getAnnotation().required();
        }
        return false;
    }
}
