package palio.compiler;

import groovy.lang.GroovyObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.codehaus.groovy.runtime.InvokerHelper;

import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

import torn.util.Int;

/**
 * A wrapper class for method invocations in compiled code. The reflected method is invoked on the target with
 * parameters evaluated at call time.
 */
public class MethodCaller extends ParamsContainer
{
   /**
    * Target of the call; it goes through prepareParam on every invocation, just as the parameters
    * do.
    */
   private final Object module;
   private final Method method;
   /**
    * Unevaluated parameter expressions, prepared again on every call, never at construction.
    */
   private final Object[] params;

   public Method getMethod()   { return method; }
   public Object[] getParams() { return params; }
   public Object getTarget()   { return module; }

   /**
    * Creates new method caller.
    * @param module the module that is target of the method call
    * @param method the method to invoke
    * @param params the compiling expressions that are parameters of the method call
    */
   public MethodCaller(Object module, Method method, Object[] params, int pos)
   {
      super(pos);
      this.module = module;
      this.method = method;
      this.params = params;
   }

   /**
    * Returns the return type of called method.
    * @return return type of reflected method.
    */
   public Class getReturnType() { return method.getReturnType(); }

   /**
    * Thread-local indicating that exceptions of the whole compiled code should be
    * rethrown as they appear.
    * @see #enableTryHandling() #disableTryHandling()
    */
   private static final ThreadLocal tryHeapCounter = new ThreadLocal();

   /**
    * Enables simple exception handling. Each time an exception occurs in the code it is not written to the stream;
    * the <code>InvocationTargetException</code> wrapper is removed and the exception is rethrown as a
    * <code>PalioException</code>.
    */
   public static void enableTryHandling() {
      Int counter = (Int) tryHeapCounter.get();
      // The first enable on a thread creates the counter at 1; later ones only increment it.
      if (counter == null) tryHeapCounter.set(new Int(1));
      else counter.value++;
   }

   /**
    * Disables simple exception handling method. Each <code>enable</code> has to be matched with <code>disable</code>.
    * @see #enableTryHandling() 
    */
   public static void disableTryHandling() {
      Int counter = (Int) tryHeapCounter.get();
      // Must follow an enable on the same thread, because the counter is created only by
      // enableTryHandling.
      counter.value--;
   }

   /**
    * Indicate if the method are called in TRY handled code.
    * @return if current method runs under TRY handling.
    */
   private static boolean isTryHandled() {
      Int counter = (Int) tryHeapCounter.get();
      // A thread that never called enable has no counter and is treated as not try handled.
      return counter != null && counter.value > 0;
   }

   /**
    * Performs low-level invocation of the reflected method with parameters resolved by {@link #invoke}.
    * @return the value returned by the method.
    */
   private Object invoke0() throws PalioException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
   {
      // The target is resolved before the parameters.
      Object obj = prepareParam(module);
      // these 2 lines do only one thing: support for method invocations on Dynamic (groovy) Objects
      return obj instanceof GroovyObject ?
                    InvokerHelper.invokeMethod(obj, method.getName(), prepareParams(params)) :
                    method.invoke(obj, prepareParams(params));
   }

   /**
    * Generates the parameters with compiled code and invokes the reflected method. If any exception occur in the
    * method, except {@link ReturnException}, it is passed to the stream as plain text. Under try handling a
    * {@link PalioException} is rethrown instead.
    * @return the return value of reflected method.
    */
   public Object invoke() throws PalioException
   {
      Current current = Instance.getCurrent();
      // Record this caller as the one currently executing before any parameter is evaluated.
      current.getObjectExecutionContext().setActual(this);

      if (isTryHandled()) {
         try {
            // Under try handling nothing is written to the stream. Every failure, including a
            // ReturnException, goes through PalioException.putException, with the reflection
            // wrapper removed first.
            return invoke0();
         } catch (InvocationTargetException ex) {
            throw PalioException.putException(ex.getTargetException());
         } catch (Throwable e) {
            throw PalioException.putException(e);
         }
      }

      try {
         return invoke0();
      } catch (InvocationTargetException ex) {
         Throwable tarExc = ex.getTargetException();
         // A ReturnException wrapped by reflection is rethrown unchanged so that it can unwind the
         // compiled code. Every other failure is recorded and written, and the call then yields
         // null.
         if (tarExc instanceof ReturnException) throw (ReturnException) tarExc;
         else {
            current.setLastException(tarExc);
            current.writeError(Messages.getLabel("Error.MethodException"), methodName(), null, null, tarExc, false);
         }
      } catch (IllegalArgumentException ex) {
         current.setLastException(ex);
         current.writeError(Messages.getLabel("Error.WrongArgumentType"), methodName());
      } catch(Throwable ex) {
         current.setLastException(ex);
         current.writeError(Messages.getLabel("Error.MethodException"), methodName(), null, null, ex, true);
      } 

      // Reached only after an error has been written.
      return null;
   }


    /**
     * Returns name of the method called. If method is called on module object, that name is returned, otherwise class
     * name is used.
     * @return the name of module/class and method
     */
    private String methodName() {
        StringBuffer buffer = new StringBuffer();
        // A module target is shown by its registered name. Any other target uses the Class
        // toString, for example "class x.Y", and a null target yields just ".name".
        if (module instanceof Module) buffer.append(ModuleManager.getNameForClass(module.getClass()));
        else if (module != null) buffer.append(module.getClass());
        buffer.append('.').append(getMethodName());
        return buffer.toString();
   }

    /**
     * In case of built-in tags returns palio::... name of tag, not the method name.
     * @return the name of method
     */
    private String getMethodName() {
        String met = method.getName();
        // Built-in tags are reported by their tag names: condition as "if", loop as "for".
        if (met.equals("condition"))
            return "if";
        if (met.equals("loop"))
            return "for";
        return met;        
    }

    public String toString() {
      StringBuffer buf = new StringBuffer(1024).append("METHOD: ");
      if( module != null )
      {
         buf.append(module.getClass().getName()).append('.');
      }
      buf.append(method.getName()).append('(');
      if( params != null )
      {
         buf.append(Arrays.asList(params));
      }
      buf.append(')');
      return buf.toString();
   }
}
