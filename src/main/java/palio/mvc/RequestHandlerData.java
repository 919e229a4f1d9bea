/*
 * Describes one request handler method: its Method, its @RequestHandler annotation and its
 * parameter descriptors. The count of required @RequestParam parameters is computed once in the
 * constructor. The default-handler and token-check flags are read straight from the annotation.
 */
package palio.mvc;

import java.lang.reflect.Method;
import java.util.List;

import evvotix.mvc.annotations.RequestHandler;

public class RequestHandlerData
{
    private final Method method;
    private final RequestHandler annotation;
    List<RequestHandlerParamData> params;

    private final int numberOfRequiredRequestParams;

    public RequestHandlerData(Method method, RequestHandler annotation, List<RequestHandlerParamData> params) {
        this.method = method;
        this.annotation = annotation;
        this.params = params;

        // Only RequestParamData entries can count; bean and plain parameters never do. For
        // example, (required param, optional param, bean) gives 1. params must not be null.
        int requiredCount = 0;
        for (RequestHandlerParamData param : params) {
            if (param instanceof RequestParamData) {
                if (((RequestParamData) param).isRequired()) {
                    requiredCount++;
                }
            }
        }
        numberOfRequiredRequestParams = requiredCount;
    }

    public Method getMethod()
    {
        return method;
    }

    public RequestHandler getAnnotation()
    {
        return annotation;
    }

    public List<RequestHandlerParamData> getParams()
    {
        return params;
    }

    public boolean isDefaultHandler()
    {
        return getAnnotation().defaultHandler();
    }

    public int getRequiredRequestParamsNumber()
    {
        return numberOfRequiredRequestParams;
    }

    public boolean isRequestTokenCheckingRequired()
    {
        return getAnnotation().checkRequestToken();
    }
}
