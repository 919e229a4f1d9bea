package palio.modules;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import evvotix.modules.PalioMethod;
import evvotix.modules.PalioParam;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.InstanceEvent;
import palio.InstanceLifeCycleState;
import palio.InstanceLifeCycleStateChangeEvent;
import palio.InstanceListener;
import palio.Logger;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.compiler.ReturnException;
import palio.modules.core.Module;
import palio.modules.palio.Mutex;
import palio.modules.palio.MutexMap;
import palio.resources.PResources;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/** Palio instance management methods */
@SuppressWarnings("deprecation")
public final class Palio extends Module {

  /**
   * Whitespace-separated object codes that run once the instance reaches READY.
   */
  public static final String INSTANCE_INITIALIZATION_OBJECTS_PARAM = "instanceInitializationObjects";
  private static final String VERSION = "1.5.1";

  private List<String> instanceInitializationObjects;

  // MODULE CONTRACT

  @Override
  public final String getVersion() {
    return VERSION;
  }

  public Palio(Instance instance, Properties parameters) {
    super(instance, parameters);
    // A blank or missing parameter gives null, and then no listener is registered.
    this.instanceInitializationObjects = parseInstanceListenerObjectsParam(getConfigParam(INSTANCE_INITIALIZATION_OBJECTS_PARAM));
    if (instanceInitializationObjects != null) {
      instance.addInstanceListener(new PalioModuleInstanceListener());
    }
  }

  // LOCAL & GLOBAL PARAMETERS ---------------------------------------------------------------------------------

  /**
   * Returns local evvoTix parameter
   * @param parameterName name of parameter
   * @return parameter value
   */
  public static Object getLocalParam(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String parameterName) {
    return Instance.getCurrent().getLocalParam(parameterName);
  }

  /**
   * Returns local evvoTix parameter
   * @param parameterName name of parameter
   * @param index row index
   * @return parameter value
   */
  public static Object getLocalParam(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String parameterName, Long index) {
    Object value = Instance.getCurrent().getLocalParam(parameterName);
    // A null local yields null. A non-array throws. An index outside the array throws
    // ArrayIndexOutOfBoundsException.
    if (value instanceof Object[]) {
      return ((Object[]) value)[index.intValue()];
    } else if (value == null) {
      return null;
    } else {
      throw new RuntimeException("Local variable is not a vector: " + parameterName);
    }
  }

  /**
   * Returns global evvoTix parameter
   * @param paramName parameter name
   * @return parameter value
   */
  public static Object getParam(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName) {
    return Instance.getCurrent().getUniversalParam(paramName);
  }

  /**
   * Removes all global parameters.
   */
  public static void clearGlobalParams() {
    Instance.getCurrent().clearGlobalParams();
  }

  /**
   * Returns global evvoTix parameter
   * @param paramName parameter name
   * @return parameter value
   */
  public static Long getLongParam(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName) {
    Object value = getParam(paramName);
    // An empty string counts as absent, the same as null. Non-numeric text throws
    // NumberFormatException.
    if (value == null || "".equals(value)) {
      return null;
    } else {
      if (value instanceof Long) {
        return (Long) value;
      } else if (value instanceof String) {
        return Long.valueOf((String) value);
      } else if (value instanceof BigDecimal) {
        // The fraction is dropped toward zero, so 12.9 gives 12 and -12.9 gives -12. Values beyond
        // the long range keep only the low 64 bits.
        return ((BigDecimal) value).longValue();
      } else {
        throw new IllegalArgumentException(PResources.get("Module.Palio.Error.ConversionException", value.getClass(), Long.class));
      }
    }
  }

  /**
   * Returns global evvoTix parameter
   * @param paramName parameter name
   * @return parameter value
   */
  public static Boolean getBooleanParam(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName) {
    Object value = getParam(paramName);
    // Unlike the Long and Date getters, an empty string is not treated as absent. It goes to
    // Boolean.valueOf and yields false, as does any text other than "true" in any letter case.
    if (value == null) {
      return null;
    } else {
      if (value instanceof Boolean) {
        return (Boolean) value;
      } else if (value instanceof String) {
        return Boolean.valueOf((String) value);
      } else {
        throw new IllegalArgumentException(PResources.get("Module.Palio.Error.ConversionException", value.getClass(), Boolean.class));
      }
    }
  }

  /**
   * Returns global evvoTix parameter
   * @param paramName parameter name
   * @param dateFormat date format
   * @return parameter value
   */
  public static Date getDateParam(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName, String dateFormat) {
    Object value = getParam(paramName);
    if (value == null || "".equals(value)) {
      return null;
    } else {
      if (value instanceof Date) {
        return (Date) value;
      } else if (value instanceof String) {
        // Text that does not parse yields null instead of an exception.
        return toDate((String) value, dateFormat);
      } else {
        throw new IllegalArgumentException(PResources.get("Module.Palio.Error.ConversionException", value.getClass(), Date.class));
      }
    }
  }

  /**
   * Returns global evvoTix parameter containing binary data
   * @param paramName parameter name
   * @return parameter value or <code>null</code> if value does not exist
   */
  public static byte[] getBinaryParam(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName) {
    // A stored value that is not a byte[] throws ClassCastException.
    return (byte[]) getParam(paramName);
  }

  /**
   * Returns current object in parameter
   * @param index number of parameter
   * @return object in parameter with given index (starting from 0) or <i>null</i> if parameter does not exist.
   */
  public static Object getObjectParam(Long index) {
    Object param = Instance.getCurrent().getObjectParam(index);
    // A table parameter yields only its first element, so an empty table throws
    // ArrayIndexOutOfBoundsException.
    if (param != null && param instanceof Object[]) {
      return ((Object[]) param)[0];
    } else {
      return param;
    }
  }

  /**
   * Returns table of object parameter
   * @param index number of parameter
   * @return object in parameter with given index (starting from 0)
   */
  public static Object[] getObjectParamTable(Long index) {
    return (Object[]) Instance.getCurrent().getObjectParam(index);
  }

  /** Returns number of object parameters. */
  public Long getObjectParamsCount() {
    return Instance.getCurrent().getObjectParamsCount();
  }

  /**
   * Returns current object in parameter
   * @param index number of parameter
   * @param row row in table
   * @return object in parameter with given index (starting from 0)
   * @throws PalioException when parial parameter is not array
   */
  public static Object getObjectParam(Long index, Long row) throws PalioException {
    try {
      Object[] par = (Object[]) Instance.getCurrent().getObjectParam(index);
      int rowInt = row.intValue();
      // A row past the end yields null. A negative row throws ArrayIndexOutOfBoundsException,
      // which the ClassCastException handler below does not catch.
      if (par == null || par.length <= rowInt) {
        return null;
      } else {
        return par[rowInt];
      }
    } catch (ClassCastException e) {
      // parameter is not an array
      throw new PalioException(Messages.getLabel("Error.WrongArgumentType"));
    }
  }

  /**
   * Returns value of global parameter
   * @param paramName parameter name
   * @param index global parameter index
   * @return value in global parameter with given index (starting from 0)
   */
  public static Object getParam(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName, Long index) {
    if (paramName == null) {
      return null;
    } else if (paramName.charAt(0) == '@') { // @ oznacza zmienna lokalna
      return getLocalParam(paramName, index);
    } else {
      Object[] par = Instance.getCurrent().getGlobalParamTable(paramName);
      // An index past the end yields null, but a negative index still reaches the array access and
      // throws. For '@' names an out-of-range index always throws.
      int indexInt = index.intValue();
      return par != null && par.length > indexInt ? par[indexInt] : null; // TODO to powinno zwrocic nulla czy jakis blad?
    }
  }

  /**
   * Returns global evvoTix parameter as an values array
   * @param paramName parameter name
   * @return parameter values
   */
  public static Object[] getParamTable(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName) {
    return Instance.getCurrent().getUniversalParamTable(paramName);
  }

  /**
   * Adds global parameter (for example when user selects more than one value ion form select)
   * @param paramName parameter name
   * @param paramValue parameter value
   */
  @Deprecated
  public static void addParam(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName, Object paramValue) {
    Object[] oldPar = Instance.getCurrent().getUniversalParamTable(paramName);
    Object[] newPar;
    if (oldPar != null) {
      newPar = new Object[oldPar.length + 1];
      // A new array one element longer is stored. Anyone still holding the old array keeps seeing
      // the old contents.
      System.arraycopy(oldPar, 0, newPar, 0, oldPar.length); // copy data
      newPar[oldPar.length] = paramValue; // new value
    } else {
      newPar = new Object[] {paramValue};
    }
    Instance.getCurrent().setUniversalParam(paramName, newPar);
  }

  /**
   * Sets local evvoTix parameter
   * @param paramName parameter name
   * @param paramValue parameter value
   */
  public static void setLocalParam(@PalioParam(meaning=PalioParamMeaning.LOCAL_VARIABLE) String paramName, Object paramValue) {
    Instance.getCurrent().setLocalParam(paramName, paramValue);
  }

  /**
   * Sets local evvoTix parameter
   * @param paramName parameter name
   * @param paramValue parameter value
   * @param index row index
   * @throws PalioException Local variable is not a vector
   */
  public static void setLocalParam(@PalioParam(meaning=PalioParamMeaning.LOCAL_VARIABLE) String paramName, Object paramValue, Long index) throws PalioException {
    // The stored array is written in place and never grown. An index past its end throws
    // ArrayIndexOutOfBoundsException, and a null variable throws RuntimeException rather than
    // PalioException.
    Object _value = Instance.getCurrent().getLocalParam(paramName);
    if (_value == null) {
      throw new RuntimeException("Local variable is null: " + paramName);
    } else if (_value instanceof Object[]) {
      ((Object[]) _value)[index.intValue()] = paramValue;
    } else {
      throw new PalioException("Local variable is not a vector: " + paramName);
    }
  }

  /**
   * Sets global evvoTix parameter
   * @param paramName parameter name
   * @param paramValue parameter value
   */
  public static void setParam(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName, Object paramValue) {
    Instance.getCurrent().setUniversalParam(paramName, paramValue);
  }

  /**
   * Sets global evvoTix parameter
   * @param name parameter name
   * @param value parameter value
   * @param index row index
   */
  public static void setParam(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String name, Object value, Long index) {
    // A leading '@' selects a local variable, and an empty name throws
    // StringIndexOutOfBoundsException. Either way the existing array is overwritten in place, so
    // it must already exist and be long enough.
    boolean localParam = name.charAt(0) == '@';
    if (localParam) {
      ((Object[]) Instance.getCurrent().getLocalParam(name))[index.intValue()] = value;
    } else { // globalna
      Instance.getCurrent().getGlobalParamTable(name)[index.intValue()] = value;
    }
  }

  /**
   * Sets global evvoTix parameter
   * @param paramName parameter name
   * @param paramValue parameter value
   */
  public static void setParam(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName, Object[] paramValue) {
    Instance.getCurrent().setUniversalParam(paramName, paramValue);
  }

  /**
   * Sets multiple global evvoTix parameters
   * @param paramName table of parameter names
   * @param paramValue table of parameter values
   */
  public static void setParam(@PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) Object[] paramName, Object[] paramValue) {
    Current current = Instance.getCurrent();
    // Names are applied from last to first. When a name appears twice, the value at its first
    // position is the one left set. paramValue must be at least as long as paramName.
    for (int i = paramName.length - 1; i >= 0; i--) {
      current.setUniversalParam((String) paramName[i], paramValue[i]);
    }
  }

  /**
   * Puts value into hashed parameter
   * @param paramName parameter name
   * @param key key
   * @param value object
   */
  public static void putIntoParam(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName, String key, Object value) {
    // The stored value must be a HashMap. A missing parameter is left missing, and the put is
    // silently skipped.
    HashMap map = (HashMap) Instance.getCurrent().getUniversalParam(paramName);
    if (map != null) {
      map.put(key, value);
    }
  }

  // EXECUTING ---------------------------------------------------------------------------------

  /**
   * Executes shortcut code.
   * <code>execute</code> method compiles and executes <b>shortcut</b> code.
   * @param code shortcut source code
   * @return last executed value
   * @throws PalioException exception during execution
   */
  public static Object execute(String code) throws PalioException {
    if (code != null) {
      return PalioCompiler.executeAsObject(PalioCompiler.compileTag(code, false));
    } else {
      return null;
    }
  }

  /**
   * Executes shortcut code in the buffer.
   * <code>executeToBuffer</code> method compiles and executes <b>shortcut</b> code.
   * It executes shortcuts into text buffer instead of immediate display on output stream.
   * @param code shortcut source code
   * @return buffer content
   * @throws PalioException exception during execution
   */
  public static String executeToBuffer(String code) throws PalioException {
    return code == null ? null : PalioCompiler.executeToBuffer(PalioCompiler.compileTag(code, false));
  }

  /**
   * Executes shortcut code.
   * <code>execute</code> method compiles and executes <b>shortcut</b> code.
   * @param code shortcut source code
   * @param compress removes white signs from executed code
   * @return last executed value
   * @throws PalioException exception during execution
   */
  public static Object execute(String code, Boolean compress) throws PalioException {
    if (code != null) {
      // A null compress counts as false.
      return PalioCompiler.executeAsObject(PalioCompiler.compileTag(code, TRUE.equals(compress)));
    } else {
      return null;
    }
  }

  /**
   * Executes shortcut code in the buffer.
   * <code>executeToBuffer</code> method  compiles and executes <b>shortcut</b> code.
   * It executes shortcuts into text buffer instead of immediate display on output stream.
   * @param code shortcut source code
   * @param compress removes white signs from executed code
   * @return buffer content
   * @throws PalioException exception during execution
   */
  public static String executeToBuffer(String code, Boolean compress) throws PalioException {
    return code == null ? null : PalioCompiler.executeToBuffer(PalioCompiler.compileTag(code, TRUE.equals(compress)));
  }

  /**
   * Compiles shortcut code.
   * <code>compile</code> method compiles <b>shortcut</b> code (but it does not execute it).
   * @param code shortcut source code
   * @throws PalioException compiling exception
   * @return compiled code
   */
  public static PalioCode compile(String code) throws PalioException {
    if (code != null) {
      return new PalioCode(PalioCompiler.compileTag(code, false));
    } else {
      return null;
    }
  }

  /**
   * Compiles shortcut code.
   * <code>compile</code> method compiles <b>shortcut</b> code (but it does not execute it).
   * @param code shortcut source code
   * @param compress removes white signs from executed code
   * @throws PalioException compiling exception
   * @return compiled code
   */
  public static PalioCode compile(String code, Boolean compress) throws PalioException {
    if (code != null) {
      return new PalioCode(PalioCompiler.compileTag(code, TRUE.equals(compress)));
    } else {
      return null;
    }
  }

  /**
   * Executes compiled shortcut code.
   * After execution last executed value is returned.
   * @param code compiled code which is to be executed
   * @return last executed value
   * @throws PalioException exception during execution
   */
  public static Object execute(PalioCode code) throws PalioException {
    if (code != null) {
      return PalioCompiler.executeAsObject(code.code);
    } else {
      return null;
    }
  }

  // EXECUTE SYNCHRONIZED ------------------------------------------------------------------------

  /**
   * Executes compiled shortcuts.
   * Objects are blocked for other sessions, which allows to execute it on the server (for example calculations etc.).
   * @param code - compiled code that is to be executed
   * @return last executed value
   * @throws PalioException exception during execution of the code
   */
  public Object executeSynchronized(PalioCode code) throws PalioException {
    if (code == null) {
      return null;
    } else {
      // The monitor is the Long object ID of the current object. Callers serialize only while they
      // lock the same Long instance.
      synchronized (Instance.getCurrent().getObjectID()) {
        return PalioCompiler.executeAsObject(code.code);
      }
    }
  }

  /**
   * Executes compiled shortcuts.
   * Objects are blocked for other sessions, which allows to execute it on the server (for example calculations etc.).
   * @param noOutput <i>true</i> - do not display interpreter results, <i>false</i> - display results
   * @param code - compiled code that is to be executed
   * @throws PalioException exception during execution of the code
   * @return last executed value
   */
  public Object executeSynchronized(Boolean noOutput, PalioCode code) throws PalioException {
    if (code == null) {
      return null;
    } else {
      // Output is switched off before the lock is taken and restored in finally, so the writer
      // comes back even when the code throws or returns early.
      if (noOutput != null && noOutput) {
        Current current = Instance.getCurrent();
        PrintWriter previous = current.getWriter();
        current.setWriter(null);
        try {
          synchronized (Instance.getCurrent().getObjectID()) {
            return PalioCompiler.executeAsObject(code.code);
          }
        } finally {
          current.setWriter(previous);
        }
      } else {
        synchronized (Instance.getCurrent().getObjectID()) {
          return PalioCompiler.executeAsObject(code.code);
        }
      }
    }
  }

  /**
   * Executes compiled shortcut into buffer.
   * Objects are blocked for other sessions, which allows to execute it on the server (for example calculations etc.).
   * @param code compiled code which is to be executed
   * @return buffer content
   * @throws PalioException exception during execution
   */
  public String executeSynchronizedToBuffer(PalioCode code) throws PalioException {
    if (code == null) {
      return null;
    } else {
      synchronized (Instance.getCurrent().getObjectID()) {
        return PalioCompiler.executeToBuffer(code.code);
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------

  private MutexMap executeSynchronizedLocks = new MutexMap("executeSynchronized", true);

  static {
    ModuleManager.registerModule("palio", Palio.class, 2);
  }

  /**
   * Executes compiled shortcuts.
   * Method blocks execution in instance according to given <b>mutex key</b>, which less affects execution in other mutex keys then
   * other synchronization using other methods of that class.
   * @param mutexKey mutex key
   * @param code code to be executed
   * @throws PalioException exception during execution of the code
   */
  public void executeSynchronized(Object mutexKey, PalioCode code) throws PalioException {
    // The lock is released back to the map in finally, after the synchronized block has exited.
    // Unlike the other overloads, code must not be null here.
    Mutex mutex = executeSynchronizedLocks.getLock(mutexKey);
    try {
      synchronized (mutex) {
        PalioCompiler.execute(code.code);
      }
    } finally {
      executeSynchronizedLocks.disposeLock(mutex);
    }
  }

  // EXECUTING THREAD ----------------------------------------------------------------------------

  /**
   * Executes compiled shortcut in a new thread.
   * Threads do not block execution of other processes within the instance.
   * @param code compiled code to be executed
   */
  public void executeThread(PalioCode code) {
    if (code != null) {
      new ThreadExecutor(Instance.getCurrent().getObjectID(), true, null, code).start();
    }
  }

  /**
   * Executes compiled shortcut in a new thread.
   * Threads do not block execution of other processes within the instance.
   * Can log output and exception to specified logger.
   * @param loggerName name of logger
   * @param code compiled code to be executed
   */
  public void executeThread(String loggerName, PalioCode code) {
    if (code != null) {
      new ThreadExecutor(Instance.getCurrent().getObjectID(), true, loggerName, code).start();
    }
  }

  /**
   * Executes compiled shortcut in a new thread.
   * Threads do not block execution of other processes within the instance.
   * @param code compiled code to be executed
   * @param copyGlobalParams should thread copy parameters from current thread
   */
  public void executeThread(Boolean copyGlobalParams, PalioCode code) {
    if (code != null) {
      // copyGlobalParams is unboxed when the thread is constructed, so a null value throws
      // NullPointerException.
      new ThreadExecutor(Instance.getCurrent().getObjectID(), copyGlobalParams, null, code).start();
    }
  }

  /**
   * Executes compiled shortcut in a new thread.
   * Threads do not block execution of other processes within the instance.
   * Can log output and exception to specified logger.
   * @param copyGlobalParams should thread copy parameters from current thread
   * @param loggerName name of logger
   * @param code compiled code to be executed
   */
  public void executeThread(Boolean copyGlobalParams, String loggerName, PalioCode code) {
    if (code != null) {
      new ThreadExecutor(Instance.getCurrent().getObjectID(), copyGlobalParams, loggerName, code).start();
    }
  }

  // EXECUTING INTO BUFFER ---------------------------------------------------------------------------------

  /**
   * Executes compiled shortcuts into buffer.
   * <code>executeToBuffer</code> method executes <b>shortcut</b> code.
   * It executes shortcuts into text buffer instead of immediate display on output stream.
   * @param code compiled code that is to be executed
   * @throws PalioException exception during execution of the code
   * @return buffer content
   */
  public static String executeToBuffer(PalioCode code) throws PalioException {
    return code == null ? null : PalioCompiler.executeToBuffer(code.code);
  }

  // EXECUTING NO OUTPUT ---------------------------------------------------------------------------------

  /**
   * Executes compiled shortcut, optionally without writing its output.
   * @param noOutput <i>true</i> - do not display interpreter results, <i>false</i> - display results
   * @param code compiled code that is to be executed
   * @return last executed value
   * @throws PalioException exception during execution of the code
   */
  public static Object execute(Boolean noOutput, PalioCode code) throws PalioException {
    if (code == null) {
      return null;
    } else {
      if (noOutput != null && noOutput) {
        Current current = Instance.getCurrent();
        PrintWriter previous = current.getWriter();
        current.setWriter(null);
        try {
          return PalioCompiler.executeAsObject(code.code);
        } finally {
          current.setWriter(previous);
        }
      } else {
        return PalioCompiler.executeAsObject(code.code);
      }
    }
  }

  // INVOKE METHOD (REFLECTION API)  ------------------------------------------------

  /**
   * Calls registered object's method
   * @param object reference to object
   * @param methodName method name
   * @param paramsClasses parameters classes
   * @param params parameters
   * @throws java.lang.ClassNotFoundException Could not find class
   * @throws java.lang.IllegalAccessException Access to method is illegal
   * @throws java.lang.reflect.InvocationTargetException Could not pass parameters to method
   * @throws java.lang.NoSuchMethodException Method which name is given was not found
   * @return method returned value
   */
  public Object invoke(Object object, String methodName, Object[] paramsClasses, Object[] params) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    // With params null the public no-argument method is called, and paramsClasses is ignored.
    if (params == null) {
      return object.getClass().getMethod(methodName, (Class[]) null).invoke(object, (Object[]) null);
    } else {
      Class[] classes = new Class[params.length];
      if (paramsClasses == null) {
        // With no classes given, classes serves as its own source of nulls, so every parameter
        // type is taken from its argument.
        paramsClasses = classes; // FIXME blad? chyba nie
      }
      for (int i = 0; i < params.length; i++) {
        if (paramsClasses[i] != null) { // gdy podano typ parametru
          if (paramsClasses[i] instanceof String) {
            classes[i] = Class.forName((String) paramsClasses[i]);
          } else {
            classes[i] = (Class) paramsClasses[i];
          }
        } else { // gdy nie podano typu parametru (uwaga: to mozliwe TYLKO  wtedy, gdy metoda nie ma wiecej przeciazonej metody z tylu samymi parametrami!)
          // getMethod needs an exact signature match. A type inferred from the runtime class will
          // not find a method declared with a supertype or a primitive, so a Long argument will
          // not match a long parameter. A null argument without a given class throws
          // NullPointerException.
          classes[i] = params[i].getClass();
        }
      }
      // Only public methods are found, inherited ones included. paramsClasses must be at least as
      // long as params.
      return object.getClass().getMethod(methodName, classes).invoke(object, params);
    }
  }

  /**
   * Invokes a sleep in execution of references.
   * @param sleepInterval sleep interval expressed in seconds
   */
  public static void sleep(Long sleepInterval) {
    try {
      // The seconds value is multiplied by 1000 to get milliseconds, and a negative value makes
      // Thread.sleep throw. An interruption just ends the sleep early, and the thread's interrupt
      // status is left cleared.
      Thread.sleep(sleepInterval * 1000);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Invokes a sleep in execution of references.
   * @param sleepInterval sleep interval expressed in ms
   */
  public static void sleepMillis(Long sleepInterval) {
    try {
      // An interruption ends the sleep early and leaves the interrupt status cleared.
      Thread.sleep(sleepInterval);
    } catch (InterruptedException e) {
    }
  }

  // CALL OBJECT ---------------------------------------------------------------------------------------------------------------

  /**
   * Calls an object by it's ID.
   * @param objectID ID of object
   * @return value returned by object
   * @throws PalioException exception during call
   */
  public static Object object(@PalioParam(meaning=PalioParamMeaning.OBJECT_ID) Long objectID) throws PalioException {
    return object(objectID, null);
  }

  /**
   * Calls an object by it's ID.
   * @param objectID ID of object
   * @param params table of parameters passed to shortcut
   * @return value returned by object
   * @throws PalioException exception during call
   */
  public static Object object(@PalioParam(meaning=PalioParamMeaning.OBJECT_ID) Long objectID, Object[] params) throws PalioException {
    if (objectID != null) {
      // The object is looked up in the current context's instance. The code-based overloads below
      // resolve codes through this module's own instance.
      return Instance.getCurrent().getInstance().getObject(objectID).execute(params);
    } else {
      return null;
    }
  }

  /**
   * Calls an object by it's code.
   * @param objectCode code of object
   * @return value returned by object
   * @throws PalioException exception during call
   */
  public final Object object(@PalioParam(meaning=PalioParamMeaning.OBJECT_CODE) String objectCode) throws PalioException {
    return object(objectCode, null);
  }

  /**
   * Calls an object by it's code.
   * @param objectCode code of object
   * @param params table of parameters passed to shortcut
   * @return value returned by object
   * @throws PalioException exception during call
   */
  public final Object object(@PalioParam(meaning=PalioParamMeaning.OBJECT_CODE) String objectCode, Object[] params) throws PalioException {
    return object(instance.getElementByCodeCache().getElementByCode(Instance.OBJECT, objectCode), params);
  }

  // UTILITY METHODS -------------------------------------------------------------------------------- FIXME powinno byc convertToDate(date,format)

  /**
   * Checks if the value is empty (null).
   * Return <i>true</i> if value is <i>null</i> or value is an empty <i>string</i>.
   * @param value value to be checked
   * @return <i>true</i> if value is <i>null</i> or empty <i>string</i>, <i>false</i> in other cases
   */
  @PalioMethod(predictable=true)
  public static Boolean isNull(Object value) {
    // Overloads are chosen at compile time, so an array or collection typed as Object comes here
    // and counts as empty only when it is null.
    if (value == null || value.equals("")) {
      return TRUE;
    } else {
      return FALSE;
    }
  }

  /**
   * Checks if the value is empty (null).
   * Return <i>true</i> if value is <i>null</i> or the value is an empty collection.
   * @param value value to be checked
   * @return <i>true</i> if value is <i>null</i> or empty collection, <i>false</i> in other cases
   */
  @PalioMethod(predictable=true)
  public static Boolean isNull(Collection value) {
    if (value != null && value.size() > 0) {
      return FALSE;
    } else {
      return TRUE;
    }
  }

  /**
   * Checks if the array is filled with empty (null) values.
   * @param values value array to be checked
   * @return <i>true</i> if all values within array has nulls (<b>''</b>), <i>false</i> in rest caseses
   */
  @PalioMethod(predictable=true)
  public static Boolean isNull(Object values[]) {
    if (values == null) {
      return TRUE;
    } else {
      boolean ret = true;
      // An empty array counts as empty. Elements count as empty when they are null or "".
      for (int i = 0; ret && i < values.length; i++) {
        if (values[i] != null && !values[i].equals("")) {
          ret = false;
        }
      }
      return ret ? TRUE : FALSE;
    }
  }

  /**
   * Checks if the value is not empty.
   * Return <i>false</i> if value is <i>null</i> or value is an empty <i>string</i>.
   * @param value value to be checked
   * @return <i>false</i> if value is <i>null</i> or empty <i>string</i>, <i>true</i> in other cases
   */
  @PalioMethod(predictable=true)
  public static Boolean isNotNull(Object value) {
    if (value == null || value.equals("")) {
      return FALSE;
    } else {
      return TRUE;
    }
  }

  /**
   * Checks if the value is not empty.
   * Return <i>false</i> if value is <i>null</i> or the value is an empty collection.
   * @param value value to be checked
   * @return <i>false</i> if value is <i>null</i> or empty collection, <i>true</i> in other cases
   */
  @PalioMethod(predictable=true)
  public static Boolean isNotNull(Collection value) {
    if (value != null && value.size() > 0) {
      return TRUE;
    } else {
      return FALSE;
    }
  }

  /**
   * Checks if the array contains any non-empty value.
   * @param values value array to be checked
   * @return <i>true</i> if at least one value within array is not empty, <i>false</i> in rest caseses
   */
  @PalioMethod(predictable=true)
  public static Boolean isNotNull(Object values[]) {
    if (values == null) {
      return FALSE;
    } else {
      boolean ret = false;
      // An empty array yields false.
      for (int i = 0; !ret && i < values.length; i++) {
        if (values[i] != null && !values[i].equals("")) {
          ret = true;
        }
      }
      return ret ? TRUE : FALSE;
    }
  }

  /**
   * Checks if the arguments with the given names has non-empty values.
   * @param paramNames values array to be checked
   * @return <i>true</i> if all parameters has non-empty values, <i>false</i> in rest caseses
   */
  @PalioMethod(predictable=true)
  public static Boolean isNotNullParams(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) Object paramNames[]) {
    Current current = Instance.getCurrent();
    Object result, values[];
    // An empty list of names yields true. An array value passes only when every element is
    // non-empty, so an empty array passes.
    for (Object paramName : paramNames) {
      result = current.getDynamicParam((String) paramName);
      if (result == null || result.equals("")) {
        return false;
      } else if (result instanceof Object[]) {
        values = (Object[]) result;
        for (Object value : values) {
          if (value == null || value.equals("")) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Converts argument's values with names given in array to {@link Date} object.
   * If those are arrays then converts all elements. According to param's value.
   * Date format should be as defined in evvoTix configuration.
   * @param paramNames values array to be converted
   */
  @PalioMethod(predictable=true)
  public static void toDateParams(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) Object paramNames[]) {
    toDateParams(paramNames, null, null);
  }

  /**
   * Converts argument's values with names given in array to {@link Date} object.
   * If those are arrays then converts all elements. According to param's value.
   * Date format should be as defined in evvoTix configuration.
   * @param paramNames values array to be converted
   * @param dateFormat date format
   */
  @PalioMethod(predictable=true)
  public static void toDateParams(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) Object paramNames[], String dateFormat) {
    toDateParams(paramNames, dateFormat, null);
  }

  /**
   * Converts argument's values with names given in array to {@link Date} object.
   * If those are arrays then converts all elements. According to param's value.
   * Date format should be as defined in evvoTix configuration.
   * @param paramNames values array to be converted
   * @param dateFormat date format
   * @param language date and time value's
   */
  @PalioMethod(predictable=true)
  public static void toDateParams(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) Object paramNames[], String dateFormat, String language) {
    Current current = Instance.getCurrent();
    Object result, values[], newValues[];
    for (Object paramName : paramNames) {
      result = current.getDynamicParam((String) paramName);
      // Values must still be Strings. Running the conversion twice on the same parameter throws
      // ClassCastException, because the values are by then Dates.
      if (result != null && !result.equals("")) {
        if (result instanceof Object[]) {
          values = (Object[]) result;
          newValues = new Object[values.length];
          for (int j = 0; j < values.length; j++) {
            if (values[j] != null && !values[j].equals("")) {
              // Null or "" elements stay null, and text that does not parse also becomes null
              // without any error.
              newValues[j] = toDate((String) values[j], dateFormat, language);
            }
          }
          current.setUniversalParam((String) paramName, newValues);
        } else {
          current.setUniversalParam((String) paramName, toDate((String) result, dateFormat, language));
        }
      }
    }
  }

  /**
   * Converts argument's values with names given in array to {@link Long} object.
   * If those are arrays then converts all elements. According to param's value.
   * @param paramNames values array to be converted
   */
  @PalioMethod(predictable=true)
  public static void toLongParams(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) Object paramNames[]) {
    Current current = Instance.getCurrent();
    Object result, values[], newValues[];
    for (Object paramName : paramNames) {
      result = current.getDynamicParam((String) paramName);
      if (result != null && !result.equals("")) {
        if (result instanceof Object[]) {
          values = (Object[]) result;
          newValues = new Object[values.length];
          for (int j = 0; j < values.length; j++) {
            if (values[j] != null && !values[j].equals("")) {
              // Unlike toLong(String), malformed text throws NumberFormatException here.
              newValues[j] = new Long((String) values[j]);
            }
          }
          current.setUniversalParam((String) paramName, newValues);
        } else {
          current.setUniversalParam((String) paramName, new Long((String) result));
        }
      }
    }
  }

  /**
   * Converts argument's values with names given in array to {@link BigDecimal} object.
   * If those are arrays then converts all elements. According to param's value.
   * Number format should be as defined in evvoTix configuration.
   * @param paramNames values array to be converted
   * @throws palio.PalioException toBigDecimal parsing exception
   */
  @PalioMethod(predictable=true)
  public static void toBigDecimalParams(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) Object paramNames[]) throws PalioException {
    toBigDecimalParams(paramNames, null, null, null);
  }

  /**
   * Converts argument's values with names given in array to {@link BigDecimal} object.
   * If those are arrays then converts all elements. According to param's value.
   * Number format should be as defined in evvoTix configuration.
   * @param paramNames values array to be converted
   * @param thousandPoint thousand separator
   * @param decimalPoint dedicated position separator
   * @throws palio.PalioException toBigDecimal parsing exception
   */
  @PalioMethod(predictable=true)
  public static void toBigDecimalParams(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) Object paramNames[], String thousandPoint, String decimalPoint) throws PalioException {
    toBigDecimalParams(paramNames, thousandPoint, decimalPoint, null);
  }

  /**
   * Converts argument's values with names given in array to {@link BigDecimal} object.
   * If those are arrays then converts all elements. According to param's value.
   * Number format should be as defined in evvoTix configuration.
   * @param paramNames values array to be converted
   * @param thousandPoint thousand separator
   * @param decimalPoint dedicated position separator
   * @param scale number of digits after comma
   * @throws palio.PalioException toBigDecimal parsing exception
   */
  @PalioMethod(predictable=true)
  public static void toBigDecimalParams(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) Object paramNames[], String thousandPoint, String decimalPoint, Long scale) throws PalioException {
    Current current = Instance.getCurrent();
    Object result, values[], newValues[];
    for (int i = 0; i < paramNames.length; i++) {
      result = current.getDynamicParam((String) paramNames[i]);
      if (result != null && !result.equals("")) {
        if (result instanceof Object[]) {
          values = (Object[]) result;
          newValues = new Object[values.length];
          for (int j = 0; j < values.length; j++) {
            if (values[j] != null && !values[j].equals("")) {
              newValues[j] = toBigDecimal((String) values[j], thousandPoint, decimalPoint, scale);
            }
          }
          current.setUniversalParam((String) paramNames[i], newValues);
        } else {
          current.setUniversalParam((String) paramNames[i], toBigDecimal((String) result, thousandPoint, decimalPoint, scale));
        }
      }
    }
  }

  /**
   * Returns object data.
   * @param date date to be returned
   * @return date
   */
  @PalioMethod(predictable=true)
  public static Date toDate(Date date) {
    return date;
  }

  /**
   * Returns object data at given scale.
   * @param date date to be returned
   * @param scale scale
   * @return date
   * @throws palio.PalioException invalid scale value
   */
  @PalioMethod(predictable=true)
  public static Date toDate(Date date, Long scale) throws PalioException {
    if (date != null) {
      // scale 1 to 6 keeps the fields up to year, month, day, hour, minute or second and zeroes
      // the rest. Milliseconds are always dropped. Any other scale throws, and a null scale throws
      // NullPointerException.
      int round = scale.intValue();
      Instance instance = Instance.getCurrent().getInstance();
      // The fields are read in the instance's time zone and locale.
      Calendar cal = Calendar.getInstance(instance.getTimeZone(), instance.getLocale());
      cal.setTime(date);
      Calendar result;
      switch (round) {
        case 1: // year
          result = new GregorianCalendar(cal.get(Calendar.YEAR), 0, 1, 0, 0, 0);
          break;
        case 2: // month
          result = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
          break;
        case 3: // day
          result = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
          break;
        case 4: // hour
          result = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), 0, 0);
          break;
        case 5: // minute
          result = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
          break;
        case 6: // second
          result = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
          break;
        default:
          throw new PalioException("Error.InvalidScaleMode");
      }
      return result.getTime();
    } else {
      return null;
    }
  }

  /**
   * Converts <code>String</code> to <code>Date</code> object.
   * @param stringDate date to be converted
   * @return <code>Date</code> object
   */
  @PalioMethod(predictable=true)
  public static Date toDate(String stringDate) {
    if (stringDate == null || stringDate.equals("")) {
      return null;
    } else {
      // The formats are tried in this order and the first successful parse wins. DateFormat.parse
      // may stop before the end of the text, so reordering can change the result for the same
      // input. When all formats fail, the result is null.
      try {
        return Utils.timeStampFormat1.parse(stringDate);
      } catch (ParseException e) {
        try {
          return Utils.timeStampFormat2.parse(stringDate);
        } catch (ParseException e1) {
          try {
            return Utils.dateFormat.parse(stringDate);
          } catch (ParseException e2) {
            try {
              return Instance.getCurrent().getInstance().getDateFormat().parse(stringDate);
            } catch (ParseException e3) {
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Converts <code>String</code> to <code>Date</code> object.
   * @param stringDate date to be converted
   * @param dateFormat format of the date
   * @return <code>Date</code> object
   */
  @PalioMethod(predictable=true)
  public static Date toDate(String stringDate, String dateFormat) {
    if (stringDate == null || "".equals(stringDate)) {
      return null;
    } else if (dateFormat == null || dateFormat.equals("")) {
      return toDate(stringDate);
    } else {
      SimpleDateFormat dFor;
      try {
        Instance instance = Instance.getCurrent().getInstance();
        dFor = new SimpleDateFormat(dateFormat, instance.getLocale());
        // With lenient parsing, out-of-range fields roll over: day 32 of a 31-day month becomes
        // the 1st of the next month.
        dFor.setLenient(true);
        return dFor.parse(stringDate);
      } catch (ParseException e) {
        return null;
      }
    }
  }

  /**
   * Converts string to date.
   * @param stringDate date expressed as string to format given (according to locale) to be converted to date
   * @param dateFormat format of the date
   * @param language locale for converting
   * @return date adjusted to locale specific representation
   */
  @PalioMethod(predictable=true)
  public static Date toDate(String stringDate, String dateFormat, String language) {
    if (stringDate == null || stringDate.equals("")) {
      return null;
    } else if (language == null || language.equals("")) {
      return toDate(stringDate, dateFormat);
    } else {
      SimpleDateFormat dFor;
      try {
        // The locale is built from one code used as both language and country, so "pl" becomes
        // pl_PL. A null or empty language falls back to the instance locale.
        dFor = new SimpleDateFormat(dateFormat, new Locale(language.toLowerCase(), language.toUpperCase()));
        dFor.setLenient(true);
        return dFor.parse(stringDate);
      } catch (ParseException e) {
        return null;
      }
    }
  }

  /**
   * Converts string to date.
   * @param stringDate date expressed as string to format given (according to locale) to be converted to date
   * @param dateFormat format of the date
   * @param language locale for converting
   * @param timeZoneName time zone
   * @return date adjusted to locale specific representation
   */
  @PalioMethod(predictable=true)
  public static Date toDate(String stringDate, String dateFormat, String language, String timeZoneName) {
    if (stringDate == null || stringDate.equals("")) {
      return null;
    } else if ((language == null || language.equals("")) && (timeZoneName == null || timeZoneName.equals(""))) {
      return toDate(stringDate, dateFormat);
    } else {
      SimpleDateFormat dFor;
      try {
        dFor = language == null ? new SimpleDateFormat(dateFormat) :
                new SimpleDateFormat(dateFormat, new Locale(language.toLowerCase(), language.toUpperCase()));
        if (timeZoneName != null && !"".equals(timeZoneName)) {
          // An unknown time zone ID makes TimeZone.getTimeZone fall back to GMT.
          dFor.setCalendar(new GregorianCalendar(TimeZone.getTimeZone(timeZoneName)));
        }
        dFor.setLenient(true);
        return dFor.parse(stringDate);
      } catch (ParseException e) {
        return null;
      }
    }
  }

  /**
   * Returns object data.
   * @param string text to be returned
   * @return text
   */
  @PalioMethod(predictable=true)
  public static String toString(String string) {
    return string;
  }

  /**
   * Returns <i>Object</i> in string representation. If the object is <i>null</i> returns <i>null</i>.
   * @param object object to be converted
   * @return string object representation
   */
  @PalioMethod(predictable=true)
  public static String toString(Object object) {
    if (object == null) {
      return null;
    } else if (object instanceof Date) {
      return toString((Date) object);
    } else {
      return object.toString();
    }
  }

  /**
   * Converts date to string.
   * @param date date to convert
   * @return string date representation
   */
  @PalioMethod(predictable=true)
  public static String toString(Date date) {
    return date == null ? null : Instance.getCurrent().getInstance().getDateFormat().format(date);
  }

  /**
   * Converts date to string.
   * @param date date to convert
   * @param format date format
   * @return string date representation
   */
  @PalioMethod(predictable=true)
  public static String toString(Date date, String format) {
    return date == null ? null : new SimpleDateFormat(format, Instance.getCurrent().getInstance().getLocale()).format(date);
  }

  /**
   * Converts date to string with given format using specfied locale.
   * @param date date to convert
   * @param format date format
   * @param language language to be use
   * @return date string
   */
  @PalioMethod(predictable=true)
  public static String toString(Date date, String format, String language) {
    return date == null ? null : new SimpleDateFormat(format, new Locale(language.toLowerCase(), language.toUpperCase())).format(date);
  }

  /**
   * Converts string using specfied locale and time zone.
   * @param date date to convert
   * @param format date format
   * @param language language
   * @param toTimeZone time zone for results
   * @return date string
   */
  @PalioMethod(predictable=true)
  public static String toString(Date date, String format, String language, String toTimeZone) {
    if (date == null) {
      return null;
    }
    // An empty language uses the JVM default locale, not the instance locale.
    SimpleDateFormat dateFormat = (language == null || language.equals("")) ?
            new SimpleDateFormat(format) :
            new SimpleDateFormat(format, new Locale(language.toLowerCase(), language.toUpperCase()));
    // An unknown zone ID formats in GMT.
    if (toTimeZone != null && !"".equals(toTimeZone)) {
      dateFormat.setCalendar(new GregorianCalendar(TimeZone.getTimeZone(toTimeZone)));
    }
    return dateFormat.format(date);
  }

  /**
   * Converts number to string. If number is null (''), tehn converting to null (null).
   * @param number integer number
   * @return number in string format
   */
  @PalioMethod(predictable=true)
  public static String toString(Long number) {
    return number != null ? number.toString() : null;
  }

  /**
   * Converts number to string. If number is null (''), tehn converting to '0' (String).
   * @param number integer number
   * @return number in string format
   */
  @PalioMethod(predictable=true)
  public static String toStringNoNull(Long number) {
    if (number == null) {
      number = Constants.LONG_ZERO; // bez sensu jest wywolywanie noNull(x).toString()
    }
    return number.toString();
  }

  /**
   * Converts number to string. If number is null (''), tehn converting to null (null).
   * @param number number to be converted to string
   * @return number in string format
   */
  @PalioMethod(predictable=true)
  public static String toString(BigDecimal number) {
    return number != null ? number.toString() : null;
  }

  /**
   * Converts number to string. If number is null (''), tehn converting to '0' (String) without decimal point.
   * @param number number to be converted to string
   * @return number in string format
   */
  @PalioMethod(predictable=true)
  public static String toStringNoNull(BigDecimal number) {
    if (number == null) {
      number = Mth.ZeroBigDecimal; // bez sensu jest wywolywanie noNull(x).toString()
    }
    return number.toString();
  }

  /**
   * Converts number to string. If number is null (''), tehn converting to null (null).
   * @param number number to be converted to string
   * @param thousandPoint string used to separate thousands
   * @param decimalPoint string used as a decimal point
   * @return number in string format
   */
  @PalioMethod(predictable=true)
  public static String toString(BigDecimal number, String thousandPoint, String decimalPoint) {
    if (number == null) {
      return null;
    } else {
      // The sign is taken off and put back at the end, so the separator logic only ever sees
      // digits of the absolute value.
      int signum = number.signum();
      number = number.abs();
      String src = number.unscaledValue().toString();
      int pointPos = number.scale();
      int len = src.length();
      // pos is the count of integer digits. For -1234567.89 the unscaled text is "123456789" with
      // scale 2, so pos = 9 - 2 = 7 and the result is "-1,234,567.89" with "," as the thousand
      // point.
      int pos = len - pointPos;
      StringBuffer val = new StringBuffer(128);
      if (pos > 0) {
        for (int i = 0; i < len; i++) {
          val.append(src.charAt(i));
          pos--;
          // A separator goes after a digit when the number of integer digits still to come is a
          // positive multiple of three. For 1234 (scale 0) this gives "1,234", and no decimal
          // point is added because pointPos is 0.
          if (thousandPoint != null && pos > 0 && pos % 3 == 0) {
            val.append(thousandPoint);
          } else if (pos == 0 && pointPos > 0) {
            val.append(decimalPoint);
          }
        }
      } else {
        // This branch handles values whose digits all lie right of the point. For 0.005 (unscaled
        // "5", scale 3, pos -2) it writes "0." plus two padding zeros plus "5", giving "0.005".
        val.append('0').append(decimalPoint);
        while (pos++ < 0) {
          val.append('0');
        }
        val.append(src);
      }
      if (signum == -1) {
        val.insert(0, '-');
      }
      return val.toString();
    }
  }

  /**
   * Converts number to string. If number is null (''), tehn converting to '0' (String) without decimal point.
   * @param number number to be converted to string
   * @param thousandPoint string used to separate thousands
   * @param decimalPoint string used as a decimal point
   * @return number in string format
   */
  @PalioMethod(predictable=true)
  public static String toStringNoNull(BigDecimal number, String thousandPoint, String decimalPoint) {
    if (number == null) {
      number = Mth.ZeroBigDecimal; // bez sensu jest wywolywanie noNull(x).toString()
    }
    return toString(number, thousandPoint, decimalPoint);
  }

  /**
   * Converts number to string.
   * @param number number to be converted to string
   * @param thousandPoint string used to separate thousands
   * @param decimalPoint string used as a decimal point
   * @param decimals number of decimal places
   * @param round round the number; if <i>false</i> the surplus decimals are cut off
   * @return number in string format
   */
  @PalioMethod(predictable=true)
  public static String toString(BigDecimal number, String thousandPoint, String decimalPoint, Long decimals, Boolean round) {
    // With round false the surplus digits are cut with ROUND_DOWN before the HALF_EVEN scaling
    // below, which then has nothing left to round. 2.789 at 2 decimals gives "2.78" here and
    // "2.79" with round true. A zero value skips this step.
    if (!round && number.compareTo(new BigDecimal(0)) != 0) {
      number = new BigDecimal(number.setScale(decimals.intValue(), BigDecimal.ROUND_DOWN).toPlainString());
    }
    return toString(number, thousandPoint, decimalPoint, decimals);
  }

  /**
   * Converts number to string. If number is null (''), tehn converting to '0' (String) without decimal point.
   * @param number number to be converted to string
   * @param thousandPoint string used to separate thousands
   * @param decimalPoint string used as a decimal point
   * @param decimals number of decimal places
   * @param round round the number; if <i>false</i> the surplus decimals are cut off
   * @return number in string format
   */
  @PalioMethod(predictable=true)
  public static String toStringNoNull(BigDecimal number, String thousandPoint, String decimalPoint, Long decimals, Boolean round) {
    if (number == null) {
      number = Mth.ZeroBigDecimal; // bez sensu jest wywolywanie noNull(x).toString()
    }
    return toString(number, thousandPoint, decimalPoint, decimals, round);
  }

  /**
   * Converts number to string according to given shape. If number is null (''), then converting to null (null).
   * @param number number to be converted to string
   * @param shape substituted to number
   * @return formated number in string format
   */
  @PalioMethod(predictable=true)
  public static String toString(BigDecimal number, String shape) {
    if (number == null) {
      return null;
    } else {
      // The DecimalFormat uses the JVM default locale's symbols and HALF_EVEN rounding. "#,##0.00"
      // turns 1234.5 into "1,234.50" under an English default locale.
      DecimalFormat df = new DecimalFormat(shape);
      return df.format(number);
    }
  }

  /**
   * Converts number to string according to given shape. If number is null (''), then converting to '0' (String) without decimal point.
   * @param number number to be converted to string
   * @param shape substituted to number
   * @return formated number in string format
   */
  @PalioMethod(predictable=true)
  public static String toStringNoNull(BigDecimal number, String shape) {
    if (number == null) {
      number = Mth.ZeroBigDecimal; // bez sensu jest wywolywanie noNull(x).toString()
    }
    DecimalFormat df = new DecimalFormat(shape);
    return df.format(number);
  }

  /**
   * Converts number to string. If number is null (''), tehn converting to null (null).
   * @param number number to be converted to string
   * @param thousandPoint string used to separate thousands
   * @param decimalPoint string used as a decimal point
   * @param scale number of decimal places
   * @return number in string format
   */
  @PalioMethod(predictable=true)
  public static String toString(BigDecimal number, String thousandPoint, String decimalPoint, Long scale) {
    // HALF_EVEN rounds ties to the even neighbour: 2.345 at scale 2 becomes 2.34, while 2.355
    // becomes 2.36.
    return number == null ? null : toString(number.setScale(scale.intValue(), BigDecimal.ROUND_HALF_EVEN), thousandPoint, decimalPoint);
  }

  /**
   * Converts number to string. If number is null (''), tehn converting to '0' (String) without decimal point.
   * @param number number to be converted to string
   * @param thousandPoint string used to separate thousands
   * @param decimalPoint string used as a decimal point
   * @param scale number of decimal places
   * @return number in string format
   */
  @PalioMethod(predictable=true)
  public static String toStringNoNull(BigDecimal number, String thousandPoint, String decimalPoint, Long scale) {
    if (number == null) {
      number = Mth.ZeroBigDecimal; // bez sensu jest wywolywanie noNull(x).toString()
    }
    return toString(number.setScale(scale.intValue(), BigDecimal.ROUND_HALF_EVEN), thousandPoint, decimalPoint);
  }

  /**
   * Converts given bytes to string using given charset
   * @param data data to be converted
   * @param charset name of charset
   * @return string
   * @throws UnsupportedEncodingException unsupported coronation or mislaid charset
   */
  @PalioMethod(predictable=true)
  public static String toString(byte[] data, String charset) throws UnsupportedEncodingException {
    return data == null ? null : new String(data, charset);
  }

  /**
   * Converts given bytes to string using the default charset
   * @param data data to be converted
   * @return string
   */
  public static String toString(byte[] data) {
    // The platform default charset is used, so the result can differ between JVMs.
    return data == null ? null : new String(data);
  }

  /**
   * Converts given string to byte array using the given charset
   * @param data data to be converted
   * @param charset name of character set
   * @return bytes
   * @throws UnsupportedEncodingException unsupported encoding or mislaid charset
   */
  @PalioMethod(predictable=true)
  public static byte[] toBytes(String data, String charset) throws UnsupportedEncodingException {
    return data == null ? null : data.getBytes(charset);
  }

  /**
   * Converts given string to byte array using the default charset
   * @param data data to be converted
   * @return bytes
   */
  @PalioMethod(predictable=true)
  public static byte[] toBytes(String data) {
    return data == null ? null : data.getBytes();
  }

  /**
   * Displays number as a currency (according to the instance currency scale and separators).
   * In case if given number is empty (is null), then converting to '0'.
   * @param number number to be displayed
   * @return displayed currency
   */
  @PalioMethod(predictable=true)
  public static String toCurrency(BigDecimal number) {
    Instance instance = Instance.getCurrent().getInstance();
    if (number == null) {
      number = Mth.ZeroBigDecimal; // bez sensu jest wywolywanie noNull(x).toString()
    }

    // The number is rounded HALF_EVEN to the instance currency scale, and null shows as zero.
    return toString(number.setScale(instance.getCurrencyScale(), BigDecimal.ROUND_HALF_EVEN),
            instance.getCurrencyThousand(),
            instance.getCurrencyDecimal());
  }

  /**
   * Returns number in form suitable for execution (null is replaced by '0').
   * @param number number to be converted
   * @return number in non-null string format
   */
  @PalioMethod(predictable=true)
  public static Long noNull(Long number) {
    return number != null ? number : Constants.LONG_ZERO; // TODO usunac to, bo jest bez sensu (zamiast noNull(x+y) mamy x+y; zamiast addLong1(noNull(x),+y) mamy addLong1(x,+y))
  }

  /**
   * Converts null to 0 - used in overrided expressions (OPG).
   * @param number number to be converted
   * @return Number in non-null string format
   */
  @PalioMethod(predictable=true)
  public static BigDecimal noNull(BigDecimal number) {
    return number != null ? number : Mth.ZeroBigDecimal;
    // TODO to samo jak wyzej
  }

  /**
   * Converts boolean in binary (ishell hidden) representation to string representation:
   * <i>true</i> is converted to string <b>Y</b> and <i>false</i> to <b>N</b>.
   * Null is returned as <i>N</i>.
   * @param number binary boolean value
   * @return boolean in string (binary) representation
   */
  @PalioMethod(predictable=true)
  public static String toString(Boolean number) {
    // Null maps to "N", the same as false.
    return number != null ? number ? "Y" : "N" : "N";
  }

  /**
   * Converts an object array into string in which elements are separated by commas.
   * Returns null if object array is null or empty.
   * @param objects array of objects to be conversed
   * @return list of objects' string representation separated by commas
   */
  public static String toString(Object[] objects) {
    if (objects == null || objects.length == 0) {
      return null;
    }
    StringBuilder buf = new StringBuilder(512);
    for (Object object : objects) {
      // Null elements appear as "null". The early return guarantees at least one trailing comma to
      // remove.
      buf.append(object).append(',');
    }
    buf.setLength(buf.length() - 1); // remove last comma

    return buf.toString();
  }

  /**
   * Converts string representation to boolean object.
   * Converts to <i>true</i> if represented object has value <b>Y</b>, every other value (also <i>null</i>) is converted to <i>false</i>.
   * @param symbol string boolean representation
   * @return boolean representation
   */
  @PalioMethod(predictable=true)
  public static Boolean toBoolean(String symbol) {
    // Only an exact, case-sensitive "Y" yields true.
    return symbol != null ? (symbol.equals("Y") ? TRUE : FALSE) : FALSE;
  }

  /**
   * Returns Long object.
   * If given value is null, then method returns **Long** {code null}.
   * @param number number to be returned
   * @return number in Long representation
   */
  @PalioMethod(predictable=true)
  public static Long toLong(Long number) {
    return number;
  }

  /**
   * Converts string  to integer number. If string is <code>null</code>, then converting to <code>null</code>.
   * @param number number to be converted
   * @return number in <code>Long</code> representation
   */
  @PalioMethod(predictable=true)
  public static Long toLong(String number) {
    if (number == null || number.equals("")) {
      return null;
    } else {
      try {
        // Text that is not a plain integer, such as "1.5", yields null rather than throwing.
        return new Long(number);
      } catch (NumberFormatException e) {
        return null;
      }
    }
  }

  /**
   * Converts <code>BigDecimal</code> to <code>Long</code>.
   * @param number number to be converted
   * @return number in <code>Long</code> representation
   */
  @PalioMethod(predictable=true)
  public static Long toLong(BigDecimal number) {
    // The fraction is dropped toward zero, and values beyond the long range keep only the low 64
    // bits.
    return number != null ? number.longValue() : null;
  }

  /**
   * Converts number from Object to Long.
   * @param number number to be converted
   * @return number in Long representation
   */
  @PalioMethod(predictable=true)
  public static Long toLong(Object number) {
    if (number == null) {
      return null;
    } else if (number instanceof String) {
      return toLong((String) number);
    } else if (number instanceof BigDecimal) {
      return toLong((BigDecimal) number);
    } else if (number instanceof Long) {
      return (Long) number;
    } else {
      // Other types go through their text form, so Integer 7 gives 7 but Double 7.0 gives "7.0",
      // which yields null.
      return toLong(number.toString());
    }
  }

  /**
   * Converts array of number from Object to Long.
   * If input array is empty, then "as is" is returned; null returns null.
   * @param numbers array of numbers to be converted
   * @return array of numbers in Long representation
   */
  @PalioMethod(predictable=true)
  public static Object[] toLong(Object[] numbers) {
    if (numbers == null) {
      return null;
    } else if (numbers.length == 0) {
      // An empty array is returned as the same instance. A non-empty one is always copied into a
      // new array.
      return numbers;
    }
    Object[] retVal = new Object[numbers.length];
    for (int i = 0; i < numbers.length; i++) {
      retVal[i] = toLong(numbers[i]);
    }
    return retVal;
  }

  /**
   * Returns BigDecimal object.
   * If given value is null, then method returns <b>BigDecimal</b> {code null}.
   * @param number number to be returned
   * @return number in BigDecimal representation
   */
  @PalioMethod(predictable=true)
  public static BigDecimal toBigDecimal(BigDecimal number) {
    return number;
  }

  /**
   * Returns BigDecimal object.
   * If given value is null, then method returns <b>BigDecimal</b> {code null}.
   * Input data has scale of digits.
   * @param number number to be returned
   * @return number in BigDecimal representation
   */
  @PalioMethod(predictable=true)
  public static BigDecimal toBigDecimal(BigDecimal number, Long scale) {
    return number != null ? number.setScale(scale.intValue(), BigDecimal.ROUND_HALF_EVEN) : null;
  }

  /**
   * Converts string to decimal object. If object is <i>null</i> then converts to <i>null</i>.
   * Converted value is derived from string representation of number (without decimal places).
   * If object representation does not exist then converts to <i>null</i>.
   * @param number number to be converted
   * @return number in <i>BigDecimal</i> representation
   */
  @PalioMethod(predictable=true)
  public static BigDecimal toBigDecimal(String number) {
    if (number == null || number.equals("")) {
      return null;
    } else {
      try {
        // Only plain BigDecimal syntax is accepted: "1E3" parses, while "1,5" yields null.
        return new BigDecimal(number);
      } catch (NumberFormatException e) {
        return null;
      }
    }
  }

  /**
   * Converts cpecified <i>string</i> to decimal object.
   * Displays <i>string</i> subjected to format given in parameters.
   * @param number number to be converted
   * @param thousandPoint string used to separate thousands
   * @param decimalPoint string used as a decimal point
   * @return number in <i>BigDecimal</i> representation
   * @throws palio.PalioException toBigDecimal parsing exception
   */
  @PalioMethod(predictable=true)
  public static BigDecimal toBigDecimal(String number, String thousandPoint, String decimalPoint) throws PalioException {
    if (number == null || number.equals("")) {
      return null;
    } else {
      try {
        // Only the first character of each separator is used. With no thousand point the NUL
        // character is used, so nothing is stripped in practice.
        char thoPoint = thousandPoint == null || thousandPoint.length() <= 0 ? 0 : thousandPoint.charAt(0);
        char decPoint = decimalPoint == null || decimalPoint.length() <= 0 ? '.' : decimalPoint.charAt(0);
        StringBuffer buf = new StringBuffer(128);
        char sign;
        int len = number.length();
        for (int i = 0; i < len; i++) {
          sign = number.charAt(i);
          // Every thousand-point character is dropped and the decimal-point character becomes '.'.
          // "1 234,50" with " " and "," becomes "1234.50". If both separators share a character,
          // the thousand check wins and that character is removed.
          if (sign != thoPoint) {
            if (sign == decPoint) {
              buf.append('.');
            } else {
              buf.append(sign);
            }
          }
        }
        return new BigDecimal(buf.toString());
      } catch (NumberFormatException e) {
        // Unlike toBigDecimal(String), malformed text here throws rather than returning null.
        throw new PalioException(e);
      }
    }
  }

  /**
   * Converts cpecified <i>string</i> to decimal object.
   * Displays <i>string</i> subjected to format given in parameters.
   * @param number decimal representation of number to converte
   * @param thousandPoint string used to separate thousands
   * @param decimalPoint string used as a decimal point
   * @param scale number of decimal places
   * @return decimal object in <i>BigDecimal</i> representation
   * @throws palio.PalioException toBigDecimal parsing exception
   */
  @PalioMethod(predictable=true)
  public static BigDecimal toBigDecimal(String number, String thousandPoint, String decimalPoint, Long scale) throws PalioException {
    BigDecimal val = toBigDecimal(number, thousandPoint, decimalPoint);
    if (scale != null) {
      return val != null ? val.setScale(scale.intValue(), BigDecimal.ROUND_HALF_EVEN) : null;
    } else {
      return val;
    }
  }

  /**
   * Converts <i>Long</i> to decimal number. If number is <i>null</i> then converts to <i>null</i>.
   * @param number number to be converted
   * @return number in decimal notation <i>BigDecimal</i>
   */
  @PalioMethod(predictable=true)
  public static BigDecimal toBigDecimal(Long number) {
    return number != null ? BigDecimal.valueOf(number.longValue()) : null;
  }

  // CONDITION -------------------------------------------------------------------------------------

  /**
   * Executes given <i>codeTrue</i> if the <i>condition</i> has value <i>true</i>. In other case executes <i>codeFalse</i>.
   * @param condition condition to be checked
   * @param codeTrue code which is to be executed
   * @param codeFalse code to be executed
   * @throws palio.PalioException exception during execution of methods
   */
  public static void _if(Boolean condition, PalioCode codeTrue, PalioCode codeFalse) throws PalioException {
    // A null condition counts as false. The branch that runs must not be null.
    if (condition != null && condition) {
      PalioCompiler.execute(codeTrue.code);
    } else {
      PalioCompiler.execute(codeFalse.code);
    }
  }

  /**
   * Executes compiled code <i>codeTrue</i> if condition has value <i>true</i>. In rest caseses does not execute.
   * @param condition condition to be checked
   * @param codeTrue code which is to be executed
   * @throws palio.PalioException exception during execution of methods
   */
  public static void _if(Boolean condition, PalioCode codeTrue) throws PalioException {
    if (condition != null && condition) {
      PalioCompiler.execute(codeTrue.code);
    }
  }

  /**
   * Returns <i>objectTrue</i> if the <i>condition</i> has value <i>true</i>. In other case returns <i>objectFalse</i>.
   * @param condition condition to be checked
   * @param objectTrue object returned when condition is true
   * @param objectFalse object returned otherwise
   * @return objectTrue or objectFalse
   */
  public static Object _if(Boolean condition, Object objectTrue, Object objectFalse) {
    if (condition != null && condition) {
      return objectTrue;
    } else {
      return objectFalse;
    }
  }

  // IF NOT -------------------------------------------------------------------------------------

  /**
   * Executes given <i>codeFalse</i> if the <i>condition</i> has value <i>true</i>. In other case executes <i>codeTrue</i>.
   * @param condition condition to be checked
   * @param codeTrue code executed when condition is not true
   * @param codeFalse code executed when condition is true
   * @throws palio.PalioException exception during execution of methods
   */
  public static void ifNot(Boolean condition, PalioCode codeTrue, PalioCode codeFalse) throws PalioException {
    if (condition != null && condition) {
      PalioCompiler.execute(codeFalse.code);
    } else {
      PalioCompiler.execute(codeTrue.code);
    }
  }

  /**
   * Executes compiled code <i>codeFalse</i> if condition has value <i>false</i>. In rest caseses does not execute.
   * @param condition condition to be checked
   * @param codeFalse code which is to be executed
   * @throws palio.PalioException exception during execution of methods
   */
  public static void ifNot(Boolean condition, PalioCode codeFalse) throws PalioException {
    // Only an explicit false runs the code; null runs nothing. This differs from the
    // three-argument form, where null selects codeTrue.
    if (condition != null && !condition) {
      PalioCompiler.execute(codeFalse.code);
    }
  }

  /**
   * Returns <i>objectFalse</i> if the <i>condition</i> has value <i>true</i>. In other case returns <i>objectTrue</i>.
   * @param condition condition to be checked
   * @param objectTrue object returned when condition is not true
   * @param objectFalse object returned when condition is true
   * @return objectFalse or objectTrue
   */
  public static Object ifNot(Boolean condition, Object objectTrue, Object objectFalse) {
    // A null condition returns objectTrue.
    if (condition != null && condition) {
      return objectFalse;
    } else {
      return objectTrue;
    }
  }

  // RETURN --------------------------------------------------------------------------------------------------

  /**
   * Exits from the current execution.
   * @throws palio.compiler.ReturnException exczeption
   */
  @PalioMethod(predictable=true)
  public static void exit() throws ReturnException {
    // exit is a return that carries the ReturnException.EXIT value.
    _return(ReturnException.EXIT);
  }

  /**
   * Exits and returning null
   * @throws palio.compiler.ReturnException exczeption
   */
  @PalioMethod(predictable=true)
  public static void _return() throws ReturnException {
    _return(null);
  }

  /**
   * Exits and returning given value
   * @param value value to return
   * @throws palio.compiler.ReturnException exczeption
   */
  public static void _return(Object value) throws ReturnException {
    // Returning works by throwing, so anything that catches Throwable around executed code must
    // let ReturnException through.
    throw new ReturnException(value);
  }

  // LOOP --------------------------------------------------------------------------------------------------

  /**
   * Performs executing loop until the parameter reaches value <i>false</i>.
   * Executes compiled <i>code</i> while param works as <i>true</i>.
   * @param paramName parameter name
   * @param code code which is to be executed
   * @throws palio.PalioException exception during execution
   */
  public static void _for(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName, PalioCode code) throws PalioException {
    Current current = Instance.getCurrent();
    Object value;
    while (true) {
      value = current.getUniversalParam(paramName);
      // The value must be a Boolean, or a ClassCastException is thrown. The body has to make the
      // parameter not true, or the loop never ends.
      if (value != null && (Boolean) value) { // warunek za kazdym razem jest sprawdzany
        PalioCompiler.execute(code.code);
      } else {
        break;
      }
    }
  }

  /**
   * Performs looping through loop list.
   * Executes compiled <i>code</i> for each element of list.
   * @param listParamName name of table
   * @param loopList loop list
   * @param code code which is to be executed
   * @throws palio.PalioException exception during execution
   */
  public static void _for(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String listParamName, Collection loopList, PalioCode code) throws PalioException {
    if (loopList != null) {
      Current current = Instance.getCurrent();
      for (Object value : loopList) {
        // Changing the collection inside the body can make its iterator throw
        // ConcurrentModificationException.
        current.setDynamicParam(listParamName, value);
        PalioCompiler.execute(code.code);
      }
    }
  }

  /**
   * Performs looping through loop list while the condition parameter has value <i>true</i>.
   * Loop ends as soon as the condition parameter is not <i>true</i>.
   * @param listParamName parameter with values
   * @param loopList list of values
   * @param breakParamName parameter that has to be <i>true</i> for the loop to continue
   * @param code code which is to be executed
   * @throws palio.PalioException exception during execution
   */
  public static void _for(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String listParamName, Collection loopList, String breakParamName, PalioCode code)
          throws PalioException {
    if (loopList != null) {
      Current current = Instance.getCurrent();
      Boolean condition;
      for (Object value: loopList) {
        // The check happens before each element, so the loop variable is not set for the element
        // at which the loop stops. A parameter that is not true at the start runs nothing.
        condition = (Boolean) current.getUniversalParam(breakParamName);
        if (condition != null && condition) { // warunek za każdym razem jest sprawdzany
          current.setDynamicParam(listParamName, value);
          PalioCompiler.execute(code.code);
        } else {
          break;
        }
      }
    }
  }

  /**
   * Executes compiled code <i>limit</i> times maximum
   * @param loopListParamName list parameter name
   * @param loopList loop table
   * @param limit maximum number od executes
   * @param code code which is to be executed
   * @throws palio.PalioException exception during execution
   */
  public static void _for(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String loopListParamName, Collection loopList, Long limit, PalioCode code)
          throws PalioException{
    if (loopList != null && limit != null) {
      Current current = Instance.getCurrent();
      Iterator iter = loopList.iterator();
      int toDo = limit.intValue();
      // The limit is narrowed with intValue, and zero or less runs nothing. A limit of 2 over 5
      // elements runs twice, and the remaining elements are never fetched.
      while (iter.hasNext() && toDo-- > 0) {
        current.setDynamicParam(loopListParamName, iter.next());
        PalioCompiler.execute(code.code);
      }
    }
  }

  /**
   * Performs looping through loop list in reverse.
   * Executes compiled <i>code</i> for each element of list.
   * @param loopListParamName name of table
   * @param loopList loop list
   * @param code code which is to be executed
   * @throws palio.PalioException exception during execution
   */
  public static void forRev(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String loopListParamName, List loopList, PalioCode code) throws PalioException {
    if (loopList != null) {
      Current current = Instance.getCurrent();
      // Iteration starts past the last element and moves backwards.
      ListIterator iter = loopList.listIterator(loopList.size());
      while (iter.hasPrevious()) {
        current.setDynamicParam(loopListParamName, iter.previous());
        PalioCompiler.execute(code.code);
      }
    }
  }

  /**
   * Performs looping through iterator.
   * Executes compiled <i>code</i> for each element of list.
   * @param paramName name of loop parameter
   * @param loopListEnumeration loop enumeration
   * @param code code which is to be executed
   * @throws palio.PalioException exception during execution
   */
  public static void _for(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName, Enumeration loopListEnumeration, PalioCode code) throws PalioException {
    if (loopListEnumeration != null) {
      Current current = Instance.getCurrent();
      while (loopListEnumeration.hasMoreElements()) {
        current.setDynamicParam(paramName, loopListEnumeration.nextElement());
        PalioCompiler.execute(code.code);
      }
    }
  }

  /**
   * Performs looping through loop list. At most as much times, as <i>limit</i> says.
   * Executes compiled <i>code</i> for each element of list.
   * @param paramName name of loop parameter
   * @param loopTable loop table
   * @param limit number of times for limit
   * @param code code which is to be executed
   * @throws palio.PalioException exception during execution
   */
  public static void _for(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName, Object loopTable[], Long limit, PalioCode code) throws PalioException {
    if (loopTable != null && limit != null) {
      Current current = Instance.getCurrent();
      int toDo = limit.intValue();
      // As above, values beyond the int range wrap when narrowed.
      for (int i = 0; i < loopTable.length && toDo-- > 0; i++) {
        current.setDynamicParam(paramName, loopTable[i]);
        PalioCompiler.execute(code.code);
      }
    }
  }

  /**
   * Performs looping through loop list.
   * Executes compiled <i>code</i> for each element of list.
   * @param paramName name of loop parameter
   * @param loopTable loop table
   * @param code code which is to be executed
   * @throws palio.PalioException exception during execution
   */
  public static void _for(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName, Object loopTable[], PalioCode code) throws PalioException {
    if (loopTable != null) {
      Current current = Instance.getCurrent();
      for (Object value : loopTable) {
        current.setDynamicParam(paramName, value);
        PalioCompiler.execute(code.code);
      }
    }
  }

  /**
   * Performs looping through loop list in reverse.
   * Executes compiled <i>code</i> for each element of list.
   * @param paramName name of loop parameter
   * @param loopTable loop table
   * @param code code which is to be executed
   * @throws palio.PalioException exception during execution
   */
  public static void forRev(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName, Object[] loopTable, PalioCode code) throws PalioException {
    if (loopTable != null) {
      Current current = Instance.getCurrent();
      for (int i = loopTable.length - 1; i >= 0; i--) {
        current.setDynamicParam(paramName, loopTable[i]);
        PalioCompiler.execute(code.code);
      }
    }
  }

  /**
   * Performs a loop <i>numberOfLoops</i> times.
   * During every loop executes code set as parameter.
   * @param numberOfLoops number of loops. If 0 or any negative value is given, then method does not execute any loop
   * @param code code to be executed
   * @throws palio.PalioException exception during execution
   */
  public static void _for(Long numberOfLoops, PalioCode code) throws PalioException {
    // A null count throws NullPointerException, and the count is narrowed to int.
    int len = numberOfLoops.intValue();
    for (int i = 0; i < len; i++) {
      PalioCompiler.execute(code.code);
    }
  }

  /**
   * Performs looping through loop map.
   * Executes compiled <i>code</i> for each element of map (loops adds table of items [key, value]):
   * <pre>
   * loop(x, mapa,
   *   putln(x[k] : x[v];
   * );
   * </pre>
   * @param paramName name of loop parameter
   * @param loopMap loop table
   * @param code code which is to be executed
   * @throws palio.PalioException exception during execution
   */
  public static void _for(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName, Map loopMap, PalioCode code) throws PalioException {
    if (loopMap != null) {
      Current current = Instance.getCurrent();
      for (Object entryObject : loopMap.entrySet()) {
        Map.Entry entry = (Map.Entry) entryObject;
        // Each pass gets a fresh two-element array of key and value, in the map's own iteration
        // order.
        current.setDynamicParam(paramName, new Object[]{entry.getKey(), entry.getValue()});
        PalioCompiler.execute(code.code);
      }
    }
  }

  // TRY -------------------------------------------------------------------------------------------------

  /**
   * Executes given <i>code</i>. If the execution throws an exception code <i>catchCode</i> is executed.
   * @param code code which is to be evaluated
   * @param catchCode code which is to be executed in the case of exception
   * @throws palio.PalioException exception during execution of catch code
   */
  public static void _try(PalioCode code, PalioCode catchCode) throws PalioException {
    try {
      PalioCompiler.tryExecute(code.code);
    } catch (ReturnException e) {
      // Returns and exits pass straight through, so the catch code never sees them.
      throw e;
    } catch (Throwable e) {
      // The error is exposed to the catch code only while it runs and is cleared in finally, even
      // if the catch code throws.
      Instance.getCurrent().setLastException(e);
      try {
        PalioCompiler.execute(catchCode.code);
      } finally {
        Instance.getCurrent().setLastException(null);
      }
    }
  }

  /**
   * Executes given <i>code</i>. If the execution throws an exception code <i>catchCode</i> is executed.
   * @param code code which is to be evaluated
   * @param catchCode code which is to be executed in the case of exception
   * @param finayllyCode code which is to be executed always
   * @throws palio.PalioException exception during execution of catch code
   */
  public static void _try(PalioCode code, PalioCode catchCode, PalioCode finayllyCode) throws PalioException {
    try {
      PalioCompiler.tryExecute(code.code);
    } catch (ReturnException e) {
      throw e;
    } catch (Throwable e) {
      Instance.getCurrent().setLastException(e);
      try {
        PalioCompiler.execute(catchCode.code);
      } finally {
        Instance.getCurrent().setLastException(null);
      }
    } finally {
      // The finally code also runs on a return or exit. If it throws, its exception replaces any
      // earlier one.
      PalioCompiler.execute(finayllyCode.code);
    }
  }

  // MATHS ----------------------------------------------------------------------------------

  /**
   * Performs signed sum of long numbers.
   * @param values array of values
   * @param signs array of signs
   * @return sum of numbers (takes signs into consideration)
   */
  @PalioMethod(predictable=true)
  public static Long _addLong(Object values[], boolean signs[]) {
    // signs must be at least as long as values. Null entries are skipped, and the sum wraps
    // silently past the long range.
    long value = 0;
    for (int i = 0; i < values.length; i++) {
      if (values[i] != null) {
        if (signs[i]) {
          value = value + ((Long) values[i]).longValue();
        } else {
          value = value - ((Long) values[i]).longValue();
        }
      }
    }
    return value;
  }

  /**
   * Performs signed sum of decimal numbers or long numbers.
   * @param values array of values
   * @param signs array of signs
   * @return sum of numbers (takes signs into consideration)
   */
  @PalioMethod(predictable=true)
  public static BigDecimal _addBigDecimal(Object values[], boolean signs[]) {
    // Long and BigDecimal terms are summed separately and joined only at the end, so an all-long
    // input yields a BigDecimal with scale 0. Null entries are skipped. Any other type throws
    // ClassCastException. The long part wraps silently on overflow.
    long value = 0;
    BigDecimal big = Mth.ZeroBigDecimal;
    for (int i = 0; i < values.length; i++) {
      if (values[i] != null) {
        if (values[i] instanceof BigDecimal) { // gdy decimal
          if (signs[i]) {
            big = big.add((BigDecimal) values[i]);
          } else {
            big = big.subtract((BigDecimal) values[i]);
          }
        } else { // gdy long
          if (signs[i]) {
            value = value + ((Long) values[i]).longValue();
          } else {
            value = value - ((Long) values[i]).longValue();
          }
        }
      }
    }
    // BigDecimal.equals compares scale as well as value. A decimal part that cancels to zero at
    // another scale than Mth.ZeroBigDecimal therefore falls through to the later branches, and the
    // numeric result is the same either way. [2L, 1.50, 3L] with signs [true, false, true] is
    // numerically 3.5.
    if (big.equals(Mth.ZeroBigDecimal)) { // gdy wszystkie long
      return BigDecimal.valueOf(value);
    } else if (value == 0) { // gdy decimal
      return big;
    } else {
      return big.add(BigDecimal.valueOf(value));
    }
  }

  /**
   * Performing multiplying of long numbers.
   * @param values values
   * @return products of values
   */
  @PalioMethod(predictable=true)
  public static Long _multiplyLong(Object values[]) {
    // An empty array yields 1. A null entry throws NullPointerException on unboxing, and the
    // product wraps silently on overflow.
    long value = 1;
    for (Object factor : values) {
      value = value * ((Long) factor).longValue();
    }
    return value;
  }

  /**
   * Performing multiplying of decimal numbers.
   * @param values values
   * @param signs signs
   * @return products of values
   */
  @PalioMethod(predictable=true)
  public static BigDecimal _multiplyBigDecimal(Object values[], boolean signs[]) {
    // Long factors build up in value and are applied once at the end. A false sign divides; the
    // first decimal divisor starts big as 1/x at DECIMAL128, which is 34 significant digits.
    long value = 1;
    BigDecimal big = null;
    for (int i = 0; i < values.length; i++) {
      if (values[i] instanceof BigDecimal) { // gdy decimal
        BigDecimal x = (BigDecimal) values[i];
        if (big == null) {
          if (signs[i]) {
            big = x;
          } else {
            big = BigDecimal.valueOf(1L).divide(x, MathContext.DECIMAL128);
          }
        } else {
          if (signs[i]) {
            big = big.multiply(x);
          } else {
            // Later divisions keep big's current scale with HALF_EVEN. So [3.00, 7L] with signs
            // [true, false] gives 3.00 / 7 = 0.43, not a longer quotient.
            big = big.divide(x, BigDecimal.ROUND_HALF_EVEN);
          }
        }
      } else { // gdy long
        long x = ((Long) values[i]).longValue();
        if (signs[i]) {
          value = value * x;
        } else { // gdy dzielenie przez zero to wywalic na wyjatek
          big = big != null ? big.divide(BigDecimal.valueOf(x), BigDecimal.ROUND_HALF_EVEN) : BigDecimal.valueOf(1L).divide(BigDecimal.valueOf(x), MathContext.DECIMAL128);
        }
      }
    }
    // [6L, 4L] with signs [true, false] gives value 6 and big 1/4 = 0.25, so the result is 0.25 *
    // 6 = 1.50. Dividing by zero throws ArithmeticException from BigDecimal. A null entry throws
    // when it is unboxed as a Long.
    if (big == null) { // gdy wszystkie long
      return BigDecimal.valueOf(value);
    } else if (value == 1) { // gdy decimal
      return big;
    } else {
      return big.multiply(BigDecimal.valueOf(value));
    }
  }

  // GETTERY / PAGE -------------------------------------------------------------------------------

  /**
   * Returns ID of default page set in module <b>Access</b> of instance.
   * @return default page ID
   */
  @PalioMethod(meaning=PalioParamMeaning.PAGE_ID)
  public static Long defaultPageID() {
    return Instance.getCurrent().getInstance().getDefaultPageID();
  }

  /**
   * Returns code of default page set in module <b>Access</b> of instance.
   * @return default page code
   * @throws PalioException page cannot be established
   */
  @PalioMethod(meaning=PalioParamMeaning.PAGE_CODE)
  public static String defaultPageCode() throws PalioException {
    return Instance.getCurrent().getInstance().getDefaultPageCode();
  }

  /**
   * Returns current web page ID.
   * @return current web page ID
   */
  @PalioMethod(meaning=PalioParamMeaning.PAGE_ID)
  public static Long currentPage() {
    return Instance.getCurrent().getPageID();
  }

  /**
   * Returns current page code.
   * @return page code
   */
  @PalioMethod(meaning=PalioParamMeaning.PAGE_CODE)
  public static String currentPageCode() {
    return Instance.getCurrent().getPageCode();
  }

  // GETTERY / OBJECT ----------------------------------------------------------------------------

  /**
   * Returns object ID.
   * @return tCurrent object ID
   */
  @PalioMethod(meaning=PalioParamMeaning.OBJECT_ID)
  public static Long currentObject() {
    return Instance.getCurrent().getObjectID();
  }

  /**
   * Returns current object code.
   * @return current object code
   */
  @PalioMethod(meaning=PalioParamMeaning.OBJECT_CODE)
  public static String currentObjectCode() {
    return Instance.getCurrent().getObjectExecutionContext().getCode();
  }

  // GETTERY / INSTANCE ----------------------------------------------------------------------------

  /**
   * Returns current instance name.
   * @return current instance name
   */
  public static String currentInstance() {
    return Instance.getCurrent().getInstance().getName();
  }

  // CLONE ----------------------------------------------------------------------------

  /**
   * Clones array
   * @param table table to clone
   * @return cloned table
   */
  public static Object[] clone(Object table[]) {
    // The copy is shallow: the elements are shared with the original.
    return table.clone();
  }

  /**
   * Clones list
   * @param list list to clone
   * @return cloned list
   */
  public static LinkedList clone(LinkedList list) { // TODO przetestowac
    // The copy is shallow: the elements are shared with the original.
    return (LinkedList) list.clone();
  }

  // JAVA ----------------------------------------------------------------------------

  /**
   * Returns class name of given object
   * @param what object
   * @return java class
   */
  public String javaClass(Object what) {
    return what.getClass().getName();
  }

  // DEPRECATED ----------------------------------------------------------------------------

  /**
   * Executes given compiled code if the <i>condition</i> has value <i>true</i>. In other case executes <i>codeFalse</i>.
   * @param condition condition to be checked
   * @param codeTrue code which is to be executed
   * @param codeFalse code to be executed
   * @deprecated use {@link #_if(java.lang.Boolean, palio.compiler.PalioCode, palio.compiler.PalioCode)}
   * @throws palio.PalioException exception during execution of methods
   */
  @Deprecated
  public static void condition(Boolean condition, PalioCode codeTrue, PalioCode codeFalse) throws PalioException {
    _if(condition, codeTrue, codeFalse);
  }

  /**
   * Executes compiled code <i>codeTrue</i> if condition has value <i>true</i>. In rest caseses does not execute.
   * @param condition condition to be checked
   * @param codeTrue code which is to be executed
   * @deprecated use {@link #_if(java.lang.Boolean, palio.compiler.PalioCode)}
   * @throws palio.PalioException exception during execution of methods
   */
  @Deprecated
  public static void condition(Boolean condition, PalioCode codeTrue) throws PalioException {
    _if(condition, codeTrue);
  }

  /**
   * Returns <i>objectTrue</i> if the <i>condition</i> has value <i>true</i>. In other case returns <i>objectFalse</i>.
   * @param condition condition to be checked
   * @param objectTrue object returned when condition is true
   * @param objectFalse object returned otherwise
   * @return objectTrue or objectFalse
   * @deprecated use {@link #_if(java.lang.Boolean, java.lang.Object, java.lang.Object)}
   */
  @Deprecated
  public static Object condition(Boolean condition, Object objectTrue, Object objectFalse) {
    return _if(condition, objectTrue, objectFalse);
  }

  /**
   * Performs executing loop until the parameter reaches value <i>false</i>.
   * Executes compiled <i>code</i> while param works as <i>true</i>.
   * @param paramName parameter name
   * @param code code which is to be executed
   * @throws palio.PalioException exception during execution
   * @deprecated use {@link #_for(java.lang.String, palio.compiler.PalioCode)}
   */
  @Deprecated
  public static void loop(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName, PalioCode code) throws PalioException {
    _for(paramName, code);
  }

  /**
   * Performs looping through loop list.
   * Executes compiled <i>code</i> for each element of list.
   * @param listParamName name of table
   * @param loopTable loop list
   * @param code code which is to be executed
   * @throws palio.PalioException exception during execution
   * @deprecated use {@link #_for(java.lang.String, java.util.Collection, palio.compiler.PalioCode)}
   */
  @Deprecated
  public static void loop(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String listParamName, Collection loopTable, PalioCode code) throws PalioException {
    _for(listParamName, loopTable, code);
  }

  /**
   * Performs looping through loop list.
   * Executes compiled <i>code</i> for each element of list.
   * @param paramName name of loop parameter
   * @param loopTable loop table
   * @param code code which is to be executed
   * @throws palio.PalioException exception during execution
   * @deprecated use {@link #_for(java.lang.String, java.lang.Object[], palio.compiler.PalioCode)}
   */
  @Deprecated
  public static void loop(@PalioParam(meaning=PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramName, Object loopTable[], PalioCode code) throws PalioException {
    _for(paramName, loopTable, code);
  }

  /**
   * Performs a loop <i>numberOfLoops</i> times.
   * During every loop executes code set as parameter.
   * @param numberOfLoops number of loops. If 0 or any negative value is given, then method does not execute any loop
   * @param code code to be executed
   * @throws palio.PalioException exception during execution
   * @deprecated use {@link #_for(java.lang.Long, palio.compiler.PalioCode)}
   */
  @Deprecated
  public static void loop(Long numberOfLoops, PalioCode code) throws PalioException {
    _for(numberOfLoops, code);
  }

  /**
   * Returns media content URL.
   * @param mediaID media ID
   * @return URL
   * @throws palio.PalioException cannot establish media URL
   * @deprecated use {@link Page#mediaURL(java.lang.Object)}
   */
  @Deprecated
  public static String mediaURL(@PalioParam(meaning=PalioParamMeaning.MEDIA_ID) Object mediaID) throws PalioException {
    return Page.mediaURL(mediaID);
  }

  /**
   * Returns JavaScript file content URL.
   * @param scriptFileName JavaScript file name
   * @return content URL of JavaScript file
   * @deprecated use {@link Page#jsURL(java.lang.Object)}
   */
  @Deprecated
  public static String jsURL(Object scriptFileName) {
    return Page.jsURL(scriptFileName);
  }

  /**
   * Returns web page URL.
   * @param protocol protocol
   * @param pageID page ID
   * @param rowID table content row index
   * @param additionalParamsMap additional param to be added to mapped page
   * @return full page URL
   * @deprecated use {@link Page#pageURL(java.lang.String, java.lang.Object, java.lang.Object, java.lang.String)}
   */
  @Deprecated
  public static String pageURL(String protocol, @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID, Object rowID, String additionalParamsMap) {
    return Page.pageURL(protocol, pageID, rowID, additionalParamsMap);
  }

  /**
   * Returns web page URL.
   * @param protocol protocol
   * @param pageID page ID
   * @param additionalParamsMap additional param to be added to mapped page
   * @return full page URL
   * @deprecated use {@link Page#pageURL(java.lang.String, java.lang.Object, java.lang.String)}
   */
  @Deprecated
  public static String pageURL(String protocol, @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID, String additionalParamsMap) {
    return Page.pageURL(protocol, pageID, additionalParamsMap);
  }

  /**
   * Returns web page URL.
   * @param protocol protocol
   * @param pageID page ID
   * @param rowID table content row index
   * @return full page URL
   * @deprecated use {@link Page#pageURL(java.lang.String, java.lang.Object, java.lang.Object)}
   */
  @Deprecated
  public static String pageURL(String protocol, @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID, Object rowID) {
    return Page.pageURL(protocol, pageID, rowID);
  }

  /**
   * Returns web page URL.
   * @param protocol protocol
   * @param pageID page ID
   * @return full page URL
   * @deprecated use {@link Page#pageURL(java.lang.String, java.lang.Object)}
   */
  @Deprecated
  public static String pageURL(String protocol, @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID) {
    return Page.pageURL(protocol, pageID);
  }

  /**
   * Returns web page URL.
   * @param pageID page ID
   * @param rowID table content row index
   * @param additionalParamsMap additional param to be added to mapped page
   * @return full page URL
   * @deprecated use {@link Page#pageURL(java.lang.Object, java.lang.Object, java.lang.String)}
   */
  @Deprecated
  public static String pageURL(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID, Object rowID, String additionalParamsMap) {
    return Page.pageURL(pageID, rowID, additionalParamsMap);
  }

  /**
   * Returns web page URL.
   * @param pageID page ID
   * @param additionalParamsMap additional param to be added to mapped page
   * @return full page URL
   * @deprecated use {@link Page#pageURL(java.lang.Object, java.lang.String)}
   */
  @Deprecated
  public static String pageURL(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID, String additionalParamsMap) {
    return Page.pageURL(pageID, additionalParamsMap);
  }

  /**
   * Returns web page URL.
   * @param pageID page ID
   * @param rowID table content row index
   * @return full page URL
   * @deprecated use {@link Page#pageURL(java.lang.Object, java.lang.Object)}
   */
  @Deprecated
  public static String pageURL(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID, Object rowID) {
    return Page.pageURL(pageID, rowID);
  }

  /**
   * Returns web page URL.
   * @param pageID page ID
   * @return full page URL
   * @deprecated use {@link Page#pageURL(java.lang.Object)}
   */
  @Deprecated
  public static String pageURL(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID) {
    return Page.pageURL(pageID);
  }

  /**
   * Redirects to other web page.
   * Before redirecting a code set as parameter is executed.
   * @param URL new web page address
   * @param title title passed to the redirect
   * @param runCode code to be executed before redirection
   * @throws palio.PalioException HTTP request processor not set
   * @deprecated use {@link Page#redirectObject(java.lang.String, java.lang.String, palio.compiler.PalioCode)}
   */
  @Deprecated
  public static void redirect(String URL, String title, PalioCode runCode) throws PalioException {
    Page.redirectObject(URL, title, runCode);
  }

  /**
   * Redirects to other web page.
   * @param URL new web page address
   * @param title title passed to the redirect
   * @throws palio.PalioException HTTP request processor not set
   * @deprecated use {@link Page#redirectObject(java.lang.String, java.lang.String, palio.compiler.PalioCode)}
   */
  @Deprecated
  public static void redirect(String URL, String title) throws PalioException {
    Page.redirectObject(URL, title, null);
  }

  /**
   * Redirects to other web page.
   * @param URL new web page address
   * @throws palio.PalioException HTTP request processor not set
   * @deprecated use {@link Page#redirectObject(java.lang.String, java.lang.String, palio.compiler.PalioCode)}
   */
  @Deprecated
  public static void redirect(String URL) throws PalioException {
    Page.redirectObject(URL, null, null);
  }

  /**
   * Last error occured in shortcut.
   * @deprecated use {@link Error#stackTrace()}
   */
  @Deprecated
  public static void lastError() {
    Error.stackTrace();
  }

  // NEW UTILS -------------------------------------------------------------------------------------

  /**
   * If <i>conditionObject</i> is empty executes <i>code</i>.
   * @param conditionObject array of values; condition is satisfied when all elements are empty
   * @param code code to be executed if condition is satisfied
   * @throws palio.PalioException exception during execution
   */
  public static void ifNull(Object conditionObject[], PalioCode code) throws PalioException {
    if (isNull(conditionObject)) {
      PalioCompiler.execute(code.code);
    }
  }

  /**
   * If <i>conditionCollection</i> is empty executes <i>code</i>.
   * @param conditionCollection collection to be checked
   * @param code code to be executed if condition is satisfied
   * @throws palio.PalioException exception during execution
   */
  public static void ifNull(Collection conditionCollection, PalioCode code) throws PalioException {
    if (isNull(conditionCollection)) {
      PalioCompiler.execute(code.code);
    }
  }

  /**
   * If <i>conditionObject</i> is empty executes <i>code</i>.
   * @param conditionObject value to be checked
   * @param code code to be executed if condition is satisfied
   * @throws palio.PalioException exception during execution
   */
  public static void ifNull(Object conditionObject, PalioCode code) throws PalioException {
    if (isNull(conditionObject)) {
      PalioCompiler.execute(code.code);
    }
  }

  /**
   * If <i>conditionObject</i> is not empty executes <i>code</i>.
   * @param conditionObject array of values; condition is satisfied when at least one element is not empty
   * @param code code to be executed if condition is satisfied
   * @throws palio.PalioException exception during execution
   */
  public static void ifNotNull(Object conditionObject[], PalioCode code) throws PalioException {
    if (isNotNull(conditionObject)) {
      PalioCompiler.execute(code.code);
    }
  }

  /**
   * If <i>conditionCollection</i> is not empty executes <i>code</i>.
   * @param conditionCollection collection to be checked
   * @param code code to be executed if condition is satisfied
   * @throws palio.PalioException exception during execution
   */
  public static void ifNotNull(Collection conditionCollection, PalioCode code) throws PalioException {
    if (isNotNull(conditionCollection)) {
      PalioCompiler.execute(code.code);
    }
  }

  /**
   * If <i>conditionObject</i> is not empty executes <i>code</i>.
   * @param conditionObject value to be checked
   * @param code code to be executed if condition is satisfied
   * @throws palio.PalioException exception during execution
   */
  public static void ifNotNull(Object conditionObject, PalioCode code) throws PalioException {
    if (isNotNull(conditionObject)) {
      PalioCompiler.execute(code.code);
    }
  }

  /**
   * If <i>conditionObject</i> is empty executes <i>codeTrue</i> or <i>codeFalse</i> in other caseses.
   * @param conditionObject array of values; condition is satisfied when all elements are empty
   * @param codeTrue code to be executed if condition is satisfied
   * @param codeFalse code to be executed if condition is not satisfied
   * @throws palio.PalioException exception during execution
   */
  public static void ifNull(Object conditionObject[], PalioCode codeTrue, PalioCode codeFalse) throws PalioException {
    if (isNull(conditionObject)) {
      PalioCompiler.execute(codeTrue.code);
    } else {
      PalioCompiler.execute(codeFalse.code);
    }
  }

  /**
   * If <i>conditionCollection</i> is empty executes <i>codeTrue</i> or <i>codeFalse</i> in other caseses.
   * @param conditionCollection collection to be checked
   * @param codeTrue code to be executed if condition is satisfied
   * @param codeFalse code to be executed if condition is not satisfied
   * @throws palio.PalioException exception during execution
   */
  public static void ifNull(Collection conditionCollection, PalioCode codeTrue, PalioCode codeFalse) throws PalioException {
    if (isNull(conditionCollection)) {
      PalioCompiler.execute(codeTrue.code);
    } else {
      PalioCompiler.execute(codeFalse.code);
    }
  }

  /**
   * If <i>conditionObject</i> is empty executes <i>codeTrue</i> or <i>codeFalse</i> in other caseses.
   * @param conditionObject value to be checked
   * @param codeTrue code to be executed if condition is satisfied
   * @param codeFalse code to be executed if condition is not satisfied
   * @throws palio.PalioException exception during execution
   */
  public static void ifNull(Object conditionObject, PalioCode codeTrue, PalioCode codeFalse) throws PalioException {
    if (isNull(conditionObject)) {
      PalioCompiler.execute(codeTrue.code);
    } else {
      PalioCompiler.execute(codeFalse.code);
    }
  }

  /**
   * If <i>conditionObject</i> is not empty executes <i>codeTrue</i> or <i>codeFalse</i> in other caseses.
   * @param conditionObject array of values; condition is satisfied when at least one element is not empty
   * @param codeTrue code to be executed if condition is satisfied
   * @param codeFalse code to be executed if condition is not satisfied
   * @throws palio.PalioException exception during execution
   */
  public static void ifNotNull(Object conditionObject[], PalioCode codeTrue, PalioCode codeFalse) throws PalioException {
    if (isNotNull(conditionObject)) {
      PalioCompiler.execute(codeTrue.code);
    } else {
      PalioCompiler.execute(codeFalse.code);
    }
  }

  /**
   * If <i>conditionObject</i> is not empty executes <i>codeTrue</i> or <i>codeFalse</i> in other caseses.
   * @param conditionObject collection to be checked
   * @param codeTrue code to be executed if condition is satisfied
   * @param codeFalse code to be executed if condition is not satisfied
   * @throws palio.PalioException exception during execution
   */
  public static void ifNotNull(Collection conditionObject, PalioCode codeTrue, PalioCode codeFalse) throws PalioException {
    if (isNotNull(conditionObject)) {
      PalioCompiler.execute(codeTrue.code);
    } else {
      PalioCompiler.execute(codeFalse.code);
    }
  }

  /**
   * If <i>conditionObject</i> is not empty executes <i>codeTrue</i> or <i>codeFalse</i> in other caseses.
   * @param conditionObject value to be checked
   * @param codeTrue code to be executed if condition is satisfied
   * @param codeFalse code to be executed if condition is not satisfied
   * @throws palio.PalioException exception during execution
   */
  public static void ifNotNull(Object conditionObject, PalioCode codeTrue, PalioCode codeFalse) throws PalioException {
    if (isNotNull(conditionObject)) {
      PalioCompiler.execute(codeTrue.code);
    } else {
      PalioCompiler.execute(codeFalse.code);
    }
  }

  /**
   * Cheks if the object is type of object or implemented by object.
   * @param obj object
   * @param className object's class
   * @return if the object is type of object or implemented by object
   * @throws palio.PalioException unable to find class
   */
  public static Boolean instanceOf(Object obj, String className) throws PalioException {
    try {
      Class clazz = Class.forName(className);
      return clazz.isInstance(obj);
    } catch (ClassNotFoundException ex) {
      throw new PalioException(ex);
    }
  }

  /**
   * Returns parameter table map
   * @param paramNames parameter table (in String objects)
   * @return map identifier : object
   */
  public static Map<String, Object> toMap(@PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String[] paramNames) {
    if (paramNames == null) {
      return null;
    } else {
      Map<String, Object> paramsMap = new HashMap<>(paramNames.length);
      for (String paramName : paramNames) {
        // Missing parameters map to null, and a repeated name keeps a single entry.
        paramsMap.put(paramName, getParam(paramName));
      }
      return paramsMap;
    }
  }

  /**
   * Return page id by code.
   * @param pageCode page code to find
   * @return finded page id
   * @throws palio.PalioException in case of error getting page id
   */
  @PalioMethod(meaning=PalioParamMeaning.PAGE_ID)
  public static Long getIdPage(@PalioParam(meaning=PalioParamMeaning.PAGE_CODE) String pageCode) throws PalioException {
    return Instance.getCurrent().getInstance().getElementByCodeCache().getPage(pageCode);
  }

  /**
   * Return object id by code.
   * @param objectCode object code to find
   * @return finded object id
   * @throws palio.PalioException in case of error getting object id
   */
  @PalioMethod(meaning=PalioParamMeaning.OBJECT_ID)
  public static Long getIdObject(@PalioParam(meaning=PalioParamMeaning.OBJECT_CODE) String objectCode) throws PalioException {
    return Instance.getCurrent().getInstance().getElementByCodeCache().getObject(objectCode);
  }

  /**
   * Return perm id by code.
   * @param permCode perm code to find
   * @return finded perm id
   * @throws palio.PalioException in case of error getting perm id
   */
  @PalioMethod(meaning=PalioParamMeaning.PRIV_ID)
  public static Long getIdPriv(@PalioParam(meaning=PalioParamMeaning.PRIV_CODE) String permCode) throws PalioException {
    return Instance.getCurrent().getInstance().getElementByCodeCache().getPriv(permCode);
  }

  /**
   * Return media id by code.
   * @param mediaCode media code to find
   * @return finded media id
   * @throws palio.PalioException in case of error getting media id
   */
  @PalioMethod(meaning=PalioParamMeaning.MEDIA_ID)
  public static Long getIdMedia(@PalioParam(meaning=PalioParamMeaning.MEDIA_CODE) String mediaCode) throws PalioException {
    return Instance.getCurrent().getInstance().getElementByCodeCache().getMedia(mediaCode);
  }

  /**
   * Job executing shortcuts from executeThread methods.
   */
  private class ThreadExecutor extends Thread {

    private String logger;
    private final PalioCode code;
    private final Current current;

    public ThreadExecutor(Long objectID, boolean copyParams, String logger, PalioCode code) {
      super("evvoTix - " + instance.getName() + " - $executeThread in Object " + objectID);
      // Being a daemon, this thread does not keep the JVM alive and may be stopped mid-run at
      // shutdown.
      setDaemon(true);
      // The context is built here on the calling thread because run() has no current context until
      // it installs this one.
      this.current = new Current(Instance.getCurrent(), copyParams);
      this.logger = logger;
      this.code = code;
    }

    @Override
    public void run() {
      try {
        Instance.setCurrent(current);
        String result = PalioCompiler.executeToBuffer(code.code);
        // Output goes to a buffer, so it is only kept when a logger name was given.
        if (logger != null) {
          Logger.getLogger(instance, logger).info(result);
        }
      } catch (Throwable ex) {
        if (logger == null) {
          Logger.error(instance, "executeThread", ex);
        } else {
          Logger.getLogger(instance, logger).error(ex.toString(), ex);
        }
        // Every failure is also written to the "<logger>.error" logger, in addition to the logging
        // above.
        Logger.getLogger(instance, logger + ".error").error(ex.toString(), ex);
      }
    }
  }

  private static List<String> parseInstanceListenerObjectsParam(String paramValue) {
    if (paramValue == null) {
      return null;
    } else {
      // Trimming first stops split from producing an empty leading token. " a  b\tc " becomes [a,
      // b, c], in that order, and duplicates are kept.
      paramValue = paramValue.trim();
      if (paramValue.isEmpty()) {
        return null;
      } else {
        String[] splittedValue = paramValue.split("\\s+");
        List<String> objectCodes = new ArrayList<>(splittedValue.length);
        for (String item : splittedValue) {
          objectCodes.add(item);
        }
        return objectCodes;
      }
    }
  }

  private class PalioModuleInstanceListener implements InstanceListener {

    @Override
    public void handleInstanceEvent(InstanceEvent event) throws PalioException {
      if (event.getEventType() == InstanceEvent.Type.LIFE_CYCLE_STATE) {
        // Only the change to READY triggers the run. Other events are ignored.
        if (((InstanceLifeCycleStateChangeEvent) event).getLifeCycleState() == InstanceLifeCycleState.READY) {
          Logger.info(instance, "Executing instance initialization objects ...");
          // A context is installed when this thread has none, so the objects can execute, and it
          // is left in place afterwards.
          if (Instance.getCurrent() == null) {
            Instance.setCurrent(new Current(instance));
          }
          for (String objectCode : instanceInitializationObjects) {
            // A failing object is logged and the rest still run, in the configured order.
            try {
              object(objectCode);
              Logger.info(instance, objectCode + " [OK]");
            } catch (Exception ex) {
              Logger.error(instance, objectCode + " [FAILED]", ex);
            }
          }
        }
      }
    }
  }
}
