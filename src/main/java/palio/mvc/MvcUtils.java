/*
 * Reflectively collects a controller's request handlers. Each public method carrying
 * @RequestHandler becomes a RequestHandlerData that holds the method, its annotation and one
 * parameter descriptor per parameter, built by RequestHandlerParamDataFactory.
 */
package palio.mvc;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import evvotix.mvc.Controller;
import evvotix.mvc.annotations.RequestHandler;

public class MvcUtils {

    public static List<RequestHandlerData> getRequestHandlers(Class<? extends Controller> controllerClass)
    {
        List<RequestHandlerData> requestHandlers = new ArrayList<>();

        // getMethods returns public methods, inherited ones included, in no guaranteed order, so
        // the list need not follow declaration order.
        for (Method method : controllerClass.getMethods()) {
            if (method.isAnnotationPresent(RequestHandler.class)) {
                RequestHandlerData requestHandlerData =
                        new RequestHandlerData(
                                method,
                                method.getAnnotation(RequestHandler.class),
                                getRequestHandlerParams(method));

                requestHandlers.add(requestHandlerData);
            }
        }

        return requestHandlers;
    }

    public static List<RequestHandlerParamData> getRequestHandlerParams(Method method)
    {
        Class<?>[] paramTypes = method.getParameterTypes();

        List<RequestHandlerParamData> params = new ArrayList<>(paramTypes.length);
        // Each parameter's position is passed on so the factory reads that position's annotations.
        // The list lines up with parameter positions and is empty for a method without parameters.
        for (int i = 0; i < paramTypes.length; i++) {
            params.add(
                    RequestHandlerParamDataFactory.getRequestHandlerParamData(method, i)
            );
        }

        return params;
    }
}
