/*
 * Keeps a process-wide registry of module classes and, for each instance, the module objects
 * started from it. At startup scanClasspathForModules finds classes lying directly under
 * palio/modules in each given directory or JAR and loads them with Class.forName. Those classes
 * are expected to call registerModule while they initialize, which adds a ModuleSpec to the shared
 * moduleSpecs map under a lock on that map. Each ModuleManager built for an Instance then picks
 * the core and standard specs plus those named in its parameters. It builds the modules
 * reflectively and keeps them, with their info objects, in its own maps guarded by the modules map
 * lock.
 */
package palio;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import palio.compiler.modules.PalioServerModuleInfo;
import palio.modules.core.Module;
import palio.resources.PResources;

import pl.com.torn.evvotix.lang.classes.LocalPalioClassInfo;
import pl.com.torn.evvotix.lang.classes.LocalPalioClassRegistry;
import pl.com.torn.evvotix.lang.classes.PalioClassRegistryException;
import pl.com.torn.evvotix.lang.classes.RemotePalioClassInternalData;
import pl.com.torn.evvotix.lang.classes.RemotePalioClassRegistry;
import pl.com.torn.evvotix.lang.modules.SerializablePalioModuleInfo;

public class ModuleManager {
    /**
     * Module types: registerModule rejects any value outside 1 to 3, and only core and standard
     * modules start without being named in an instance's parameters.
     */
    public static final int MODULE_CORE = 1;
    public static final int MODULE_STANDARD = 2;
    public static final int MODULE_EXTERNAL = 3;
    
    /**
     * Process-wide class registry bound to the context class loader of the thread that initializes
     * ModuleManager; registerModule builds each PalioServerModuleInfo against it.
     */
    private static final LocalPalioClassRegistry localClassRegistry = new LocalPalioClassRegistry(
            Thread.currentThread().getContextClassLoader(), null);
    /**
     * Remote view of the static local registry: internal data for a class name is read from
     * localClassRegistry, and a name it doesn't know raises PalioClassRegistryException instead of
     * yielding null.
     */
    private static final RemotePalioClassRegistry remoteClassRegistry = new RemotePalioClassRegistry() {
        @Override
        protected RemotePalioClassInternalData readClassInternalData(String className)
                throws PalioClassRegistryException {
            LocalPalioClassInfo localClassInfo = localClassRegistry.getClass(className, false);
            if (localClassInfo == null)
                throw new PalioClassRegistryException(className);
            return new RemotePalioClassInternalData(this, localClassInfo);
        }
    };
    
    /**
     * Registered modules keyed by lower-cased name; every access synchronizes on this map, and the
     * TreeMap keeps the summary log in name order.
     */
    private static final Map<String,ModuleSpec> moduleSpecs = new TreeMap<String,ModuleSpec>();
    
    /**
     * Record of one registered module, including the info objects built once at registration and
     * reused by every instance that starts it.
     */
    private static class ModuleSpec implements Comparable {
        private final String moduleName;
        private final int moduleType;
        private final Instance.InstanceType visibility;
        private final Class moduleClass;
        private final PalioServerModuleInfo moduleInfo;
        private final SerializablePalioModuleInfo serializableModuleInfo;
        
        public ModuleSpec(String moduleName, Class<? extends Module> moduleClass, int moduleType, Instance.InstanceType visibility,
                PalioServerModuleInfo moduleInfo, SerializablePalioModuleInfo serializableModuleInfo) {
            this.moduleName          = moduleName;
            this.moduleClass         = moduleClass;
            this.moduleType          = moduleType;
            this.visibility          = visibility;
            this.moduleInfo          = moduleInfo;
            this.serializableModuleInfo = serializableModuleInfo;
        }
        
        /**
         * Core and standard modules start in every instance whose type allows them; external ones
         * start only when the instance's parameters name them.
         */
        private boolean isAutomaticallyLoaded() {
            return (moduleType == MODULE_CORE) || (moduleType == MODULE_STANDARD);
        }
        
        @Override
        public int compareTo(Object o) {
            return moduleName.compareTo(((ModuleSpec) o).moduleName);
        }
        
        /**
         * A master instance runs every module, a standard instance runs modules with standard or
         * restricted visibility, and a restricted instance runs only restricted ones. For example,
         * a module registered with STANDARD visibility is skipped silently in a RESTRICTED
         * instance.
         */
        public boolean isVisibilityFor(Instance.InstanceType targetVisibility) {
            switch (targetVisibility) {
            case MASTER :
                return true;
            case STANDARD :
                return ((visibility == Instance.InstanceType.RESTRICTED) || (visibility == Instance.InstanceType.STANDARD));
            case RESTRICTED :
                return (visibility == Instance.InstanceType.RESTRICTED);
            default :
                return false;
            }
        }
    }
    
    /**
     * Entries are scanned in the given order, so when two entries hold the same module class the
     * first one registers it and later ones are reported as covered.
     */
    public static void scanClasspathForModules(File[] files) {
        Logger.getPalioLogger().info(PResources.get("ModuleManager/starting-module-scanning"));
        
        // Anything that isn't a directory is opened as a JAR, and failures there are caught per
        // file so one unreadable entry doesn't stop the scan; directory scanning has no such
        // guard.
        for (File file : files)
            if (file.isDirectory()) {
                loadFromDirectory(file);
            } else {
                try {
                    loadFromJAR(file);
                } catch (Throwable e) {
                    Logger.getPalioLogger().error(file + " [FAILED]", e); 
                }
            }
        
        logModulesSummary();
    }
    
    private static void logModulesSummary() {
        StringBuffer buffer;
        synchronized (moduleSpecs) {
            // Capacity guess of 12 characters per name; the buffer grows if names are longer.
            buffer = new StringBuffer(moduleSpecs.size() * 12);
            for (ModuleSpec spec : moduleSpecs.values()) {
                if (buffer.length() > 0) buffer.append(", ");
                buffer.append(spec.moduleName);
                // Core modules are marked with "!" and external ones with "?", while standard
                // modules get no mark, e.g. "a!, b, c?".
                if (spec.moduleType == MODULE_CORE) buffer.append("!");
                if (spec.moduleType == MODULE_EXTERNAL) buffer.append("?");
            }
        }
        Logger.getPalioLogger().info(PResources.get("ModuleManager/modules-summary"));
        Logger.getPalioLogger().info(buffer.toString());
    }
    
    /**
     * Builds a location string used only in warning messages: the class file URL found through the
     * context class loader, trying an absolute path, a relative path and a dotted resource name in
     * turn, else the dotted class name itself.
     */
    private static String getClassLocation(String className) {
        URL url = Thread.currentThread().getContextClassLoader().getResource("/palio/modules/"+className+".class");
        if (url != null) return url.toString();
        url = Thread.currentThread().getContextClassLoader().getResource("palio/modules/"+className+".class");
        if (url != null) return url.toString();
        url = Thread.currentThread().getContextClassLoader().getResource("palio.modules."+className);
        if (url != null) return url.toString();
        return "palio.modules."+className;
    }
    
    /**
     * Loads each simple name as palio.modules.<name> and compares the size of moduleSpecs before
     * and after to see how many specs that load registered. Class.forName initializes the class,
     * so registration done during its static initialization shows up in the count.
     */
    private static void loadSpecifiedClasses(Object source, Iterable<String> classNames) {
        int loaded = 0;
        int wasBeforeAll = moduleSpecs.size();
        
        for (String className : classNames) {
            try {
                // Read before Class.forName so that the difference afterwards reflects what this
                // one class registered.
                int wasBeforeThis = moduleSpecs.size();
                String palioModuleClassName = "palio.modules."+className;
                // A spec whose class has this name already exists, for example from an entry
                // scanned earlier, so the class is not loaded again and a warning gives the
                // location the name resolves to.
                if (isClassNameRegistered(palioModuleClassName)) {
                    Logger.getPalioLogger().warn(PResources.get("ModuleManager.Covered", getClassLocation(className)));
                } else if (Module.class.isAssignableFrom(Class.forName(palioModuleClassName))) {
                    int isAfterThis = moduleSpecs.size();
                    // More than one new spec means the class registered several names; zero means
                    // a Module subclass that didn't register at all. Neither case stops it being
                    // counted as loaded.
                    if ((isAfterThis - wasBeforeThis) > 1)
                        Logger.getPalioLogger().warn(PResources.get("ModuleManager.MultipleRegistration", getClassLocation(className)));
                    else if (isAfterThis == wasBeforeThis)
                        Logger.getPalioLogger().warn(PResources.get("ModuleManager.ModuleNotRegistered", getClassLocation(className)));
                    loaded++;
                }
            } catch (ClassNotFoundException e) {
                Logger.getPalioLogger().error("Cannot load class", e);
            } catch (LinkageError e) {
                Logger.getPalioLogger().error("Cannot link class", e);
            }
        }
        
        // Example: 3 Module classes loaded with 2 new specs logs the source with both counts and
        // the Loaded and Registered labels; when the two are equal a single count is logged.
        int registered = moduleSpecs.size() - wasBeforeAll;
        if (registered == loaded) {
            Logger.getPalioLogger().info(source+" [" + loaded + ' ' + PResources.get("ModuleManager.LoadedRegistered") + ']');
        } else {
            Logger.getPalioLogger().info(source+" [" + loaded + ' ' + PResources.get("ModuleManager.Loaded") + ", " + registered + ' ' +
                    PResources.get("ModuleManager.Registered") + ']');
        }
    }
    
    /**
     * Collects class files lying directly in palio/modules inside the JAR and hands their simple
     * names to loadSpecifiedClasses. The JAR is opened without signature verification and closed
     * in the finally block even when loading throws.
     */
    private static void loadFromJAR(File file) throws IOException {
        JarFile jar = new JarFile(file, false, JarFile.OPEN_READ);
        try {
            // A JAR without an explicit palio/modules/ directory entry is skipped without reading
            // its entries.
            if (jar.getEntry("palio/modules/") == null) return;
            Enumeration entries = jar.entries();
            List<String> classNames = null;
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                final String className = entry.getName();
                if (className.startsWith("palio/modules/") && className.endsWith(".class")) {
                    // For "palio/modules/Foo.class" this gives "Foo";
                    // "palio/modules/sub/Bar.class" gives "sub/Bar", which the next check drops.
                    String moduleClassName = className.substring("palio/modules/".length(), className.length() - ".class".length());
                    if (moduleClassName.indexOf("/") != -1) continue;
                    if (classNames == null)
                        classNames = new LinkedList<String>();
                    classNames.add(moduleClassName);
                }
            }
            // The list is created lazily, so a JAR with no matching class produces no log line.
            if (classNames != null)
                loadSpecifiedClasses(file, classNames);
        } finally {
            jar.close();
        }
    }
    
    /**
     * Lists rootDirectory/palio/modules without recursion and passes every name ending in .class,
     * with the suffix removed, to loadSpecifiedClasses; a root without that directory is ignored.
     */
    private static void loadFromDirectory(File rootDirectory) {
        File directory = new File(rootDirectory, "/palio/modules/");
        if (!directory.exists()) return;
        List<String> classNames = null;
        for (String file : directory.list())
            if (file.endsWith(".class")) {
                String className = file.substring(0, file.length() - ".class".length());
                if (classNames == null)
                    classNames = new LinkedList<String>();
                classNames.add(className);
            }
        if (classNames != null)
            loadSpecifiedClasses(rootDirectory, classNames);
    }
    
    /**
     * Registers with RESTRICTED visibility, which isVisibilityFor accepts in every instance type.
     */
    public static void registerModule(String name, Class<? extends Module> module, int moduleType) {
        registerModule(name, module, moduleType, Instance.InstanceType.RESTRICTED);
    }
    
    /**
     * Validates the type, class and name, builds both info objects from the class, then stores a
     * spec under the lower-cased name. Each rejection is logged as fatal and returns without
     * registering.
     */
    public static void registerModule(String name, Class<? extends Module> module, int moduleType, Instance.InstanceType visiblity) {
        name = name.toLowerCase();
        if ((moduleType < MODULE_CORE) || (moduleType > MODULE_EXTERNAL)) {
            Logger.getPalioLogger().fatal("Cannot register module: illegal module type");
            return;
        }
        if (!Module.class.isAssignableFrom(module)) {
            Logger.getPalioLogger().fatal("Cannot register module: specified class does not implements Module abstract: " + module.getName());
            return;
        }
        if ((name == null) || (name.length() == 0)) {
            Logger.getPalioLogger().fatal("Cannot register module: empty module name");
            return;
        }
        
        PalioServerModuleInfo moduleInfo;
        SerializablePalioModuleInfo serializableModuleInfo;
        try {
            // The info objects are built outside the lock; a class the registry can't parse is not
            // registered.
            moduleInfo = new PalioServerModuleInfo(localClassRegistry, name, module);
            serializableModuleInfo = new SerializablePalioModuleInfo(remoteClassRegistry, moduleInfo);
        } catch (PalioClassRegistryException e) {
            Logger.getPalioLogger().fatal("Cannot parse module class: " + name, e);
            return;
        }
        
        synchronized (moduleSpecs) {
            ModuleSpec spec = moduleSpecs.get(name);
            // The first registration of a name wins; a later one under the same name, even for
            // another class, is only logged.
            if (spec != null) {
                Logger.getPalioLogger().fatal(PResources.get("ModuleManager/already-registered", "name", name, "class", spec.moduleClass.getName()));
                return;
            }
            moduleSpecs.put(name, new ModuleSpec(name, module, moduleType, visiblity, moduleInfo, serializableModuleInfo));
        }
    }
    
    /**
     * Linear scan comparing Class objects by identity, so the same class loaded by another class
     * loader is not matched; returns null for an unregistered class.
     */
    public static String getNameForClass(Class module) {
        synchronized (moduleSpecs) {
            for (ModuleSpec spec : moduleSpecs.values())
                if (spec.moduleClass == module) return spec.moduleName;
        }
        
        return null;
    }
    
    /**
     * Compares class names rather than Class objects, so a same-named class from any loader counts
     * as registered.
     */
    private static boolean isClassNameRegistered(String className) {
        synchronized (moduleSpecs) {
            for (ModuleSpec spec : moduleSpecs.values())
                if (spec.moduleClass.getName().equals(className)) return true;
        }
        return false;
    }
    
    /**
     * Per-instance state: modules holds the started module objects and also serves as the lock for
     * the two info maps below, which hold entries only for modules that started.
     */
    private final Instance instance;
    private final TreeMap<String, Module> modules = new TreeMap<String,Module>();
    private final TreeMap<String, PalioServerModuleInfo> moduleInfo = new TreeMap<String,PalioServerModuleInfo>();
    private final TreeMap<String, SerializablePalioModuleInfo> serializableModuleInfo
            = new TreeMap<String,SerializablePalioModuleInfo>();
    private final LocalPalioClassRegistry localRegistry;
    private final RemotePalioClassRegistry remoteRegistry;
    
    public ModuleManager(Instance instance, Map<String,Properties> modulesParams) {
        this.instance = instance;
        
        // Instance-level registries bound to the instance's Groovy class loader; the remote one
        // resolves class data from this local registry the same way the static pair does.
        localRegistry = new LocalPalioClassRegistry(
                instance.getGroovyEngine().getGroovyClassLoader(), null);
        remoteRegistry = new RemotePalioClassRegistry() {
            @Override
            protected RemotePalioClassInternalData readClassInternalData(String className)
                    throws PalioClassRegistryException {
                LocalPalioClassInfo localClassInfo = localRegistry.getClass(className, false);
                if (localClassInfo == null)
                    throw new PalioClassRegistryException(className);
                return new RemotePalioClassInternalData(this, localClassInfo);
            }
        };
        
        // get list of modules to start in this instance
        HashMap<String,Properties> modulesToStart = new HashMap<String,Properties>();
        // Auto-loaded modules are entered with null properties; entries from modulesParams are
        // added afterwards, so they replace that null or add external modules by name.
        synchronized (moduleSpecs) {
            for (Map.Entry<String,ModuleSpec> entry : moduleSpecs.entrySet())
                if (entry.getValue().isAutomaticallyLoaded())
                    modulesToStart.put(entry.getKey(), null);
        }
        // Because modulesToStart is a HashMap, the modules are started in no defined order.
        for (Map.Entry<String,Properties> entry : modulesParams.entrySet())
            modulesToStart.put(entry.getKey(), entry.getValue());
        
        // start modules
        for (Map.Entry<String,Properties> entry : modulesToStart.entrySet())
            startModule(entry.getKey(), entry.getValue());
    }
    
    /**
     * Unknown names, such as a parameter entry for a module that was never registered, are logged
     * and skipped.
     */
    private void startModule(String name, Properties properties) {
        ModuleSpec spec;
        synchronized (moduleSpecs) {
            spec = moduleSpecs.get(name);
        }
        if (spec == null) {
            Logger.getPalioLogger(instance).error("Unknown module: " + name);
            return;
        }
        startModule(spec, properties);
    }
    
    /**
     * The whole start runs under the modules lock, so the accessors wait until the module and its
     * info are stored together.
     */
    private void startModule(ModuleSpec spec, Properties parameters) {
        synchronized (modules) {
            if (modules.containsKey(spec.moduleName)) {
                Logger.getPalioLogger(instance).warn(PResources.get("ModuleManager/already-started", "module", spec.moduleName, "instance", instance.getName()));
                return;
            }
            // A module whose visibility doesn't allow this instance type is skipped without any
            // log entry.
            if (!spec.isVisibilityFor(instance.getInstanceType())) return;
            
            try {
                Module module;
                // Prefers a constructor taking (Instance, Properties); only when the class has
                // none is the (Instance) constructor used, and the parameters are dropped.
                // Parameters are null for auto-loaded modules with no configuration.
                try {
                    module = (Module) spec.moduleClass.getConstructor(Instance.class, Properties.class)
                            .newInstance(instance, parameters);
                } catch (NoSuchMethodException ex) {
                    module = (Module) spec.moduleClass.getConstructor(Instance.class)
                            .newInstance(instance);
                }
                
                // The module is stored only after construction succeeds. The info objects come
                // from the shared spec, so setting the version changes the same objects seen by
                // every other instance that runs this module.
                modules.put(spec.moduleName, module);
                String versionOfModule = module.getVersion();
                spec.moduleInfo.setVersion(versionOfModule);
                moduleInfo.put(spec.moduleName, spec.moduleInfo);
                spec.serializableModuleInfo.setVersion(versionOfModule);
                serializableModuleInfo.put(spec.moduleName, spec.serializableModuleInfo);
            } catch (InvocationTargetException ex) {
                Logger.getPalioLogger(instance).error(Messages.getLabel("Error.Module") + spec.moduleClass.getName()+": ",
                        ex.getTargetException());
            } catch (Exception ex) {
                Logger.getPalioLogger(instance).error(Messages.getLabel("Error.WrongModule"), ex);
            }
        }
    }
    
    /**
     * Looks up by lower-cased name, matching the registry's keys.
     */
    public Module getModule(String name){
        synchronized (modules) {
            return modules.get(name.toLowerCase());
        }
    }
    /**
     * Returns a copy taken under the lock, so callers can iterate it while other modules start;
     * the module objects themselves are shared.
     */
    public Map<String,Module> getModules(){
        synchronized (modules) {
            return new TreeMap<String,Module>(modules);
        }
    }
    /**
     * Unlike getModule, the name is used as given.
     */
    public PalioServerModuleInfo getModuleInfo(String name){
        synchronized (modules) {
            return moduleInfo.get(name);
        }
    }
    public Map<String,PalioServerModuleInfo> getModulesInfo(){
        synchronized (modules) {
            return new TreeMap<String,PalioServerModuleInfo>(moduleInfo);
        }
    }
    public SerializablePalioModuleInfo getSerializableModuleInfo(String name){
        synchronized (modules) {
            return serializableModuleInfo.get(name);
        }
    }
    public Map<String,SerializablePalioModuleInfo> getSerializableModulesInfo(){
        synchronized (modules) {
            return new TreeMap<String,SerializablePalioModuleInfo>(serializableModuleInfo);
        }
    }
    
    /**
     * Both registries are created in the constructor and never replaced.
     */
    public LocalPalioClassRegistry getLocalRegistry(){
        return localRegistry;
    }
    public RemotePalioClassRegistry getRemoteRegistry(){
        return remoteRegistry;
    }
}
