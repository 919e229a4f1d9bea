/*
 * Loads version strings once, when the class is first initialised, from JAR or file manifests
 * under the configured base directory, and exposes them through static getters. The main values
 * come from the core JAR, or from the manifest in the classes directory when no JAR manifest is
 * read. The module values come from the modules JAR, or copy the main values when that manifest is
 * absent. Any field can stay null if its manifest or attribute is missing, or if reading fails.
 */
package palio;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import palio.config.PalioConfig;

public class Version {
  /**
   * Each field stays null until the static block assigns it; the getters return these values
   * without further checks.
   */
  private static String PALIO_IMPLEMENTATION_VERSION = null;
  private static String PALIO_SPECIFICATION_VERSION = null;
  private static String PALIO_PUBLIC_VERSION = null;

  private static String MODULES_IMPLEMENTATION_VERSION = null;
  private static String MODULES_SPECIFICATION_VERSION = null;

  private static String REQUIRED_DESIGNER_VERSION = null;
  private static String REQUIRED_DATABASE_VERSION = null;

  static {
    try {
      Properties palioManifest = Utils.readJARManifest(new File(PalioConfig.getBaseDir(),"lib/evvoTix.jar"));
      if (palioManifest == null) {
        // no evvoTix.jar - fall back to the manifest in the classes directory
        palioManifest = Utils.readFileManifest(new File(PalioConfig.getBaseDir(),"classes/manifest.mf"));
      }
      // If neither main manifest could be read, the main version fields and the required versions
      // stay null.
      if (palioManifest != null) {
        PALIO_IMPLEMENTATION_VERSION = palioManifest.getProperty("Implementation-Version");
        PALIO_SPECIFICATION_VERSION = palioManifest.getProperty("Specification-Version");
        PALIO_PUBLIC_VERSION = palioManifest.getProperty("Public-Version");
        REQUIRED_DESIGNER_VERSION = palioManifest.getProperty("Required-Designer-Version");
        REQUIRED_DATABASE_VERSION = palioManifest.getProperty("Required-Database-Version");
      }

      // Read even when the main manifest was missing, so module versions can exist without main
      // versions.
      final Properties modulesManifest = Utils.readJARManifest(new File(PalioConfig.getBaseDir(),"lib/evvoTixModules.jar"));
      if (modulesManifest != null) {
        MODULES_IMPLEMENTATION_VERSION = modulesManifest.getProperty("Implementation-Version");
        MODULES_SPECIFICATION_VERSION = modulesManifest.getProperty("Specification-Version");
      } else {
        // Copies the main values, which may themselves be null if no main manifest was read.
        MODULES_IMPLEMENTATION_VERSION = PALIO_IMPLEMENTATION_VERSION;
        MODULES_SPECIFICATION_VERSION = PALIO_SPECIFICATION_VERSION;
      }
    } catch (IOException e) {
      // An IOException is only printed; fields not yet assigned stay null, and if the first read
      // throws, the module fields are never set.
      e.printStackTrace();
    }

  }

  public static String getPublicVersion() {
    return PALIO_PUBLIC_VERSION;
  }

  public static String getSpecificationVersion() {
    return PALIO_SPECIFICATION_VERSION;
  }

  public static String getImplementationVersion() {
    return PALIO_IMPLEMENTATION_VERSION;
  }

  public static String getModulesImplementationVersion() {
    return MODULES_IMPLEMENTATION_VERSION;
  }

  public static String getModulesSpecificationVersion() {
    return MODULES_SPECIFICATION_VERSION;
  }

  /**
   * The designer and database requirements come only from the main manifest and have no module
   * fallback.
   */
  public static String getRequiredDesignerVersion()
  {
    return REQUIRED_DESIGNER_VERSION;
  }

  public static String getRequiredDatabaseVersion()
  {
    return REQUIRED_DATABASE_VERSION;
  }
}
