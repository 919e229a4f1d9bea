/*
 * Decides what code running in the current Palio instance may do, based on the instance type
 * MASTER, STANDARD or RESTRICTED. checkAccess guards a call by the current instance's type.
 * canReferenceToClass filters class names through a blacklist for STANDARD and RESTRICTED, plus a
 * whitelist for RESTRICTED. canExecuteJavaByteCode walks a compiled class file with an ASM visitor
 * that is handed a list of security errors.
 */
package palio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.objectweb.asm.ClassReader;

import palio.compiler.security.JavaBytecodeVisitor;

public class PalioSecurity {

  public static void checkAccess(Instance.InstanceType required) {
    Current current = Instance.getCurrent();
    // A thread with no Current, or with no instance, is rejected rather than treated as any type.
    if (current==null)
      throw new SecurityException("Palio security violated! No current!");
    Instance instance = current.getInstance();
    if (instance==null)
      throw new SecurityException("Palio security violated! No instance!");
    Instance.InstanceType is = instance.getInstanceType();
    // Cases fall through, so MASTER passes any required type, STANDARD passes STANDARD or
    // RESTRICTED, and RESTRICTED passes only RESTRICTED. For example, a STANDARD instance asked
    // for MASTER fails both remaining checks, reaches break and throws.
    switch (is) {
      case MASTER:
        if (required==Instance.InstanceType.MASTER)
          return;
      case STANDARD:
        if (required==Instance.InstanceType.STANDARD)
          return;
      case RESTRICTED:
        if (required==Instance.InstanceType.RESTRICTED)
          return;
        break;
    }
    throw new SecurityException("Palio security violated! Access rejected!");
  }

  public static boolean canReferenceToClass(String name, Instance.InstanceType instanceType) {
    if (instanceType==Instance.InstanceType.MASTER)
      return true;
    // czarna lista dla STANDARD i RESTRICTED,
    // dla RESTRICTED dodatkowo biała lista - cała reszta zabroniona
    if (name.startsWith("org.apache.")) {
      if (name.startsWith("org.apache.catalina."))
        return false;
      if (name.startsWith("org.apache.coyote."))
        return false;
      if (name.startsWith("org.apache.tomcat"))
        return false;
    }
    // java.lang.StringBuilder, Number, Object i inne raczej OK
    if (name.startsWith("java.lang.")) {
      // java.lang.reflect
      if (name.startsWith("java.lang.reflect."))
        return false;
      // This is the one java.lang.invoke class allowed; it is the bootstrap used for lambda
      // expressions.
      if (name.startsWith("java.lang.invoke.") && !name.equals("java.lang.invoke.LambdaMetafactory"))
        return false;
      if (name.startsWith("java.lang.annotation."))
        return false;
      if (name.startsWith("java.lang.instrument."))
        return false;
      // These suffix checks apply only within java.lang, so java.lang.System is refused while
      // java.lang.StringBuilder passes.
      if (name.endsWith(".System"))
        return false;
      if (name.endsWith(".ClassLoader"))
        return false;
      if (name.endsWith(".Compiler"))
        return false;
      if (name.endsWith(".Runtime"))
        return false;
      if (name.endsWith(".Process"))
        return false;
      if (name.endsWith(".ProcessBuilder"))
        return false;
      if (name.endsWith(".SecurityManager"))
        return false;
      if (name.endsWith(".Thread"))
        return false;
      if (name.endsWith(".ThreadGroup"))
        return false;
    }
    if (name.startsWith("java.security"))
      return false;
    if (name.startsWith("html."))
      return false;
    // palio
    if (name.startsWith("palio.")) {
      if (name.startsWith("palio.cluster."))
        return false;
      if (name.startsWith("palio.compiler."))
        return false;
      if (name.startsWith("palio.config."))
        return false;
      if (name.startsWith("palio.designer."))
        return false;
      if (name.startsWith("palio.listeners."))
        return false;
      if (name.startsWith("palio.services."))
        return false;
      if (name.startsWith("palio.webservices."))
        return false;
      // These suffix tests catch the named classes in any palio subpackage, for example
      // palio.PalioServer.
      if (name.endsWith(".PalioSecurity"))
        return false;
      if (name.endsWith(".PalioServer"))
        return false;
      if (name.endsWith(".ModuleManager"))
        return false;
      if (name.endsWith(".ClassMapping"))
        return false;
      if (name.endsWith(".DefaultClassMappingTable"))
        return false;
      if (name.endsWith(".InstancesConfiguration"))
        return false;
    }
    if (name.startsWith("palio.modules")) {
      if (name.endsWith(".Reflect"))
        return false;
      if (name.endsWith(".ServerAdmin"))
        return false;
    }
    // na tym etapie standard jest ok
    if (instanceType==Instance.InstanceType.STANDARD)
      return true;
    // dalej tylko RESTRICTED - biała lista
    if (name.startsWith("palio.api."))
      return true;
    // Only RESTRICTED gets this far, and anything not allowed from here on is refused. For
    // example, java.net.URL passes for STANDARD but returns false here.
    if (name.startsWith("palio.modules."))
      return true;
    if (name.startsWith("java.lang."))
      return true;
    if (name.startsWith("java.util."))
      return true;
    // java.io names containing File are refused: java.io.FileReader gives false, while
    // java.io.Reader gives true.
    if (name.startsWith("java.io"))
      return !name.contains("File");
    return false;
  }

  public static List<String> canExecuteJavaByteCode(File javaBytecode, Instance.InstanceType instanceType) throws IOException {
    // null means no violations; bytecode for a MASTER instance is not inspected at all.
    if (instanceType==Instance.InstanceType.MASTER)
      return null;
    List<String> securityErrors = new LinkedList<String>();
    FileInputStream javaBytecodeStream = new FileInputStream(javaBytecode);
    try {
      // SKIP_DEBUG and SKIP_FRAMES are distinct bit flags, so adding them equals OR-ing them. The
      // visitor receives securityErrors as the list to fill.
      new ClassReader(javaBytecodeStream).accept(
        new JavaBytecodeVisitor(instanceType, securityErrors), ClassReader.SKIP_DEBUG+ClassReader.SKIP_FRAMES);
    } finally {
      // The stream is closed even when reading or visiting throws.
      javaBytecodeStream.close();
    }
    return securityErrors.isEmpty() ? null : securityErrors;
  }

}
