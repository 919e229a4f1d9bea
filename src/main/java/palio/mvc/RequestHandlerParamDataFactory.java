/*
 * Builds the descriptor for one parameter of a handler method by inspecting that parameter's
 * annotations.
 */
package palio.mvc;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import evvotix.mvc.annotations.RequestBean;
import evvotix.mvc.annotations.RequestParam;

public class RequestHandlerParamDataFactory
{
    public static RequestHandlerParamData getRequestHandlerParamData(Method method, int paramIndex)
    {
        Class<?>[] paramTypes = method.getParameterTypes();

        // Annotations are checked in declaration order and the first RequestParam or RequestBean
        // found decides the type. A parameter with neither gets the plain base descriptor. An
        // out-of-range paramIndex throws ArrayIndexOutOfBoundsException.
        for (Annotation annotation : method.getParameterAnnotations()[paramIndex]) {
            if (annotation instanceof RequestParam) {
                return new RequestParamData(paramTypes[paramIndex], (RequestParam) annotation);
            } else if (annotation instanceof RequestBean) {
                return new RequestBeanData(paramTypes[paramIndex], (RequestBean) annotation);
            }
        }

        return new RequestHandlerParamData(paramTypes[paramIndex]);
    }

}
