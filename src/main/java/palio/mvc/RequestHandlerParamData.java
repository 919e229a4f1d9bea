/*
 * Base descriptor of a handler parameter, holding only its declared type; the subclasses add the
 * annotation.
 */
package palio.mvc;

public class RequestHandlerParamData {
    private final Class<?> paramClass;

    public RequestHandlerParamData(Class<?> argumentClass){
        paramClass = argumentClass;
    }


    public Class<?> getParamClass(){
        return paramClass;
    }
}
