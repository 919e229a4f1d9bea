package palio.compiler.parser;

import java.lang.reflect.AnnotatedElement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.compiler.ParseResult;

/**
 * Base of all Palio languages. Holds the language instances used by the compiler and the
 * per-thread state of the compilation in progress (types of local variables, <code>$#import</code>-ed
 * classes and packages, compression of plain text and the ID of the compiled object).
 */
public abstract class Language
{
  /** Result of a preprocessor instruction (i.e. <code>$#import</code>), which produces no code. */
  public static final Object PREPROCESSOR = new Object();

  /** Language of HTML documents and <code>$(...)</code> blocks. */
  public static final Language htmlPalioLanguage = new HTMLPalioLanguage();
  /** Language of <code>${...}</code> expressions. */
  public static final Language superPalioLanguage = new SuperPalioLanguage();
  /** Language of embedded Java code <code>$[...]</code>. */
  public static final Language javaPalioLanguage = new JavaPalioLanguage();

  private static final ThreadLocal<HashMap<String, Class>> localTypes = new ThreadLocal<HashMap<String, Class>>();
  private static final ThreadLocal<List<AnnotatedElement>> imports = new ThreadLocal<List<AnnotatedElement>>();
  private static final ThreadLocal<Boolean> compression = new ThreadLocal<Boolean>();
  private static final ThreadLocal<Long> compiledObject = new ThreadLocal<Long>();

  /**
   * Value with its static type: <code>target</code> is a constant or a callable
   * (i.e. <code>MethodCaller</code>) and <code>valueClass</code> the class of the value it gives.
   */
  public static final class Getter
  {
    public final Object target;
    public final Class valueClass;

    public Getter(Object target, Class valueClass)
    {
      this.target = target;
      this.valueClass = valueClass;
    }
  }

  /**
   * Parses executable code starting at <code>start</code> up to the closing
   * <code>escapeChar</code> (<code>'\0'</code> - up to the end of the string).
   * @return the result (a <code>LinkedList</code> of code or {@link #PREPROCESSOR}) or <code>null</code>
   */
  public abstract ParseResult parseExecutable(String exp, int start, char escapeChar) throws PalioException;

  /**
   * Parses a value starting at <code>start</code>.
   * @return the result with a {@link Getter} or <code>null</code>
   */
  public abstract ParseResult parseGetter(String exp, int start) throws PalioException;

  /**
   * Returns the types of local variables declared so far in this thread and forgets them.
   */
  public static HashMap<String, Class> getAndClearLocalTypes()
  {
    HashMap<String, Class> types = localTypes.get();
    localTypes.set(null);
    return types;
  }

  /**
   * Returns the type of a local variable (name with <code>@</code>), or <code>null</code> if it is not declared.
   */
  public static Class getLocalType(String name)
  {
    HashMap<String, Class> types = localTypes.get();
    return types != null ? types.get(name) : null;
  }

  /**
   * Declares the type of a local variable (name with <code>@</code>).
   */
  public static void setLocalType(String name, Class type)
  {
    HashMap<String, Class> types = localTypes.get();
    if (types == null) {
      localTypes.set(types = new HashMap<String, Class>());
    }
    types.put(name, type);
  }

  public static void clearImports()
  {
    imports.set(null);
  }

  public static void addImportedPackage(Package pack)
  {
    addImport(pack);
  }

  public static void addImportedClass(Class clazz)
  {
    addImport(clazz);
  }

  private static void addImport(AnnotatedElement element)
  {
    List<AnnotatedElement> list = imports.get();
    if (list == null) {
      imports.set(list = new LinkedList<AnnotatedElement>());
    }
    if (!list.contains(element)) list.add(element);
  }

  /**
   * Returns classes and packages imported by the compiled code, or <code>null</code> if none.
   */
  public static List<AnnotatedElement> getImports()
  {
    return imports.get();
  }

  /**
   * Sets if whitespace of plain text should be compressed.
   */
  public static void setCompression(boolean compress)
  {
    compression.set(compress ? Boolean.TRUE : Boolean.FALSE);
  }

  public static boolean isCompression()
  {
    return Boolean.TRUE.equals(compression.get());
  }

  /**
   * Sets the ID of the object being compiled (<code>null</code> if unknown).
   */
  public static void setCompiledObject(Long objectID)
  {
    compiledObject.set(objectID);
  }

  /**
   * Records that the compiled object refers to a Groovy class, so it is compiled again
   * when Groovy classes change.
   */
  public static void addGroovyDependency()
  {
    Current current = Instance.getCurrent();
    if (current != null && current.getInstance() != null) {
      current.getInstance().getGroovyEngine().addGroovyDependency(compiledObject.get());
    }
  }
}
