package palio.compiler.groovy;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import groovy.lang.GroovyResourceLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.groovy.control.CompilationFailedException;

import palio.Instance;
import palio.InstanceEvent;
import palio.Logger;
import palio.PalioException;
import palio.PalioSecurity;
import palio.PalioServer;
import palio.admin.PermanentGenerationMonitor;
import palio.connectors.SQLConnectable;
import palio.pelements.PObject;
import palio.util.FileStorage;

/**
 * Groovy Engine.
 * <p>
 * Possible improvement:<br>
 * Keeps compiled classes in classpath instead of memory to avoid
 * keeping references forever.
 */
public class GroovyEngine
{
	final public static String GROOVY_SUFFIX = ".groovy";
    
    private final Instance instance;
    private final File root;
    private final String rootPath;
    private final String rootSlashPath;
    private final HashMap<Long, String> idToCode = new HashMap<Long, String>();
    private final HashSet<Long> groovyDependency = new HashSet<Long>();
    /**
     * Created lazily by getLoader and set to null by both clearCache methods to drop every
     * compiled class. Guarded by this engine's monitor.
     */
    private GroovyClassLoader classLoader;

    /**
     * A null ID is ignored.
     */
    public void addGroovyDependency(Long ID)
    {
        if (ID != null)
        {
            synchronized( groovyDependency )
            {
                groovyDependency.add(ID);
            }
        }
    }
    
    private class MyGroovyClassLoader extends GroovyClassLoader
    {
        public synchronized Class<?> loadClass(String name, boolean resolve)
        throws ClassNotFoundException
        {
        	// Names that PalioSecurity refuses for this instance type are reported as not found,
        	// so Groovy code cannot link to them.
        	if (PalioSecurity.canReferenceToClass(name, instance.getInstanceType()))
        	{
                return super.loadClass(name, resolve);
        	}
        	throw new ClassNotFoundException(name);
        }
        /**
         * Just makes sure that fileName has Groovy extensions. This will result in correct stacktrace
         * in case of exception.
         * 
         * @param in
         * @param fileName
         * @return
         * @throws CompilationFailedException
         */
        public Class<?> parseClass(InputStream in, String fileName ) throws CompilationFailedException
        {
            if (!fileName.endsWith(GROOVY_SUFFIX))
            	fileName+=GROOVY_SUFFIX;
            return super.parseClass(in, fileName);
        }
        /**
         * Overriding parseClass method to trace permanent generation creation.
         *
         * @param codeSource
         * @param shouldCacheSource
         * @return
         * @throws CompilationFailedException
         */
        @Override
		public Class<?> parseClass(GroovyCodeSource codeSource, boolean shouldCacheSource)
				throws CompilationFailedException
		{
            Logger.getLogger(instance, "compiler").debug("Compiling groovy script/class "+codeSource.getName());
        	Class justCompiledClass = super.parseClass(codeSource, shouldCacheSource);
        	PermanentGenerationMonitor.traceClass(justCompiledClass);
        	return justCompiledClass;
		}
        public Class<?> loadClass(String name, boolean lookupScriptFiles, boolean preferClassOverScript ) 
  	      throws ClassNotFoundException, CompilationFailedException
        {
        	if (PalioSecurity.canReferenceToClass(name, instance.getInstanceType()))
        	{
  	            return super.loadClass(name, lookupScriptFiles, preferClassOverScript);
        	}
    	      throw new ClassNotFoundException(name);
        }
    }
    
    /**
     * Creates a Groovy compiler for instance. Should be called once for each instance.
     * @param instance
     * @throws PalioException
     */
    public GroovyEngine(Instance instance) throws PalioException
    {
        this.instance = instance;
        // Files live in a temp directory per context path and instance name.
        this.root = new File(System.getProperty("java.io.tmpdir"), PalioServer.getContextPath()+instance.getName()+"/groovy");
        rootPath=root.getPath()+'/';
        rootSlashPath=rootPath.replace('\\', '/');
        writeAllFiles();
    }
    private void writeAllFiles() throws PalioException
    {
            // copy all groovy objects
            instance.getPalioConnector().fastRead
            (
            	new SQLConnectable.QueryReader()
            	{
                   public  void read(Object[] row) throws PalioException 
                   {
                   		String code=(String)row[1];
						Long id = ((Long)row[0]);
						String tag=((String)row[2]);
                   		File file = getFile(code);
                   		writeToFile(file, tag, id, code);
                   }
            	},
                "select ID, CODE, TAG from P_OBJECTS where TYPE_ID between "+PObject.TypeFamily.GROOVY.getIdLowerLimit()
                    +" and "+PObject.TypeFamily.GROOVY.getIdUpperLimit()
            );        	
    }
    private File getFile(String code)
    {
        return new File(root, code.replace('.', File.separatorChar)+GROOVY_SUFFIX);
    }
    private void writeToFile(File file, String tag, Long id, String code) throws PalioException
    {
        try
        {
            if (file.exists())
                file.delete();
			FileStorage.writeToFile(file, tag);
			// Sources are removed from the temp directory when the JVM exits.
			file.deleteOnExit();
        }
        catch( IOException e )
        {
            throw new PalioException(
                "Cannot write groovy class to file "+file.getPath(), 
                e
            );
        }
        // Recorded only after the file was written; on IOException the ID stays unmapped.
        idToCode.put(id, code);
    }
    /**
     * Clears selected groovy objects
     * 
     * @param objectsToCheck
     * @return Set of changed groovy objects
     * @throws PalioException
     */
    public Set<Long> clearCache(Collection<Long> objectsToCheck) throws PalioException
    {
    	// Starts with every requested ID, Groovy or not. Dependencies are added only if some
    	// Groovy object changed.
    	Set<Long> objectsToClear = new HashSet<Long>(objectsToCheck.size());
    	objectsToClear.addAll(objectsToCheck);
    	boolean anyGroovyChanged = false;
    	synchronized(this)
    	{
            for( Long objectID: objectsToCheck )
            {
                // The old file is removed even when the object no longer exists, so a new loader
                // cannot compile it from disk.
                String code = idToCode.remove(objectID);
                if (code!=null)
                {
                    File file = getFile(code);
                    if (file.exists())
                    {
                        file.delete();
                    }
                }
                Object row[]=instance.getPalioConnector().readLine(
                    "select CODE, TAG from P_OBJECTS where TYPE_ID between "+PObject.TypeFamily.GROOVY.getIdLowerLimit()
                        +" and "+PObject.TypeFamily.GROOVY.getIdUpperLimit()+" and ID = "+objectID
                );
                // A null row means this ID is no longer a Groovy object. Nothing is rewritten, and
                // this alone does not discard the loader.
                if (row!=null)
                {
                    File file = getFile((String)row[0]);
                    anyGroovyChanged = true;
            		writeToFile(file, (String)row[1], objectID, (String)row[0]);
                }
            }
            if (anyGroovyChanged)
            {
                // clear groovyDependency
                synchronized( groovyDependency )
                {
                    // Objects registered through addGroovyDependency were built against the old
                    // classes, so they are returned for clearing too. The set starts empty for the
                    // next loader.
                    objectsToClear.addAll(groovyDependency);
                    groovyDependency.clear();
                }
                // kill class loader
                classLoader = null;
            }
    	}
        // Listeners are invoked after the engine's monitor is released.
        if (anyGroovyChanged)
        {
    		instance.invokeListeners(new InstanceEvent(instance, InstanceEvent.Type.REFRESH));
        }
        return objectsToClear;
    }
    /**
     * Clears cache (re-compile every objects)
     * @throws PalioException 
     */
    public void clearCache() throws PalioException
    {
    	synchronized(this)
    	{
            writeAllFiles();
            // clear groovyDependency
            synchronized( groovyDependency )
            {
                groovyDependency.clear();
            }
            // kill class loader
            classLoader = null;
    	}
		instance.invokeListeners(new InstanceEvent(instance, InstanceEvent.Type.REFRESH));
    }
    /**
     * @param ID not used here
     * @param code full name of class (e.g. abc.def.GccClass)
     * @param body not used here
     * @return Compiled result in form of Groovy Class instance.
     * @throws ClassNotFoundException 
     */
    public Class<?> compileToPalioClass(Long ID, String code, String body) throws ClassNotFoundException
    {
    	// ID and body are ignored; the class is compiled from the file written for code.
    	return loadClass(code);
    }
    private synchronized GroovyClassLoader getLoader()
    {
    	if (classLoader == null)
    	{
    	    classLoader = new MyGroovyClassLoader();
    	    // Each loader compiles a source only once. Edited sources reach callers only after the
    	    // loader is discarded and rebuilt.
    	    classLoader.setShouldRecompile(false);
            classLoader.setResourceLoader(
            	new GroovyResourceLoader() 
    			{
                  public URL loadGroovySource(final String name) throws MalformedURLException 
                  {
                	  String path=name;
                	  if (path.endsWith(GROOVY_SUFFIX))
                		  path=path.substring(0, path.length()-GROOVY_SUFFIX.length());
                	  // Strips the root directory so a name given as a full path resolves like a
                	  // dotted class name. The slash form is also tried because on Windows
                	  // rootPath holds backslashes. Example: with root "/tmp/x/groovy/", the name
                	  // "/tmp/x/groovy/a/B.groovy" becomes "a/B", which resolves back to
                	  // "/tmp/x/groovy/a/B.groovy".
                	  int indexOfRoot = path.indexOf(rootPath);
                	  if (indexOfRoot != -1)
                		  path=path.substring(indexOfRoot+rootPath.length());
                	  else
                	  {
                		  indexOfRoot = path.indexOf(rootSlashPath);
                		  if (indexOfRoot != -1)
                			  path=path.substring(indexOfRoot+rootSlashPath.length());
                	  }
                	  path=rootPath+path.replace('.', '/')+GROOVY_SUFFIX;
                      final File file = new File(path);
                      if( file.exists() ) {
                          return file.toURI().toURL();
                      }
                      return null;
                  }
    			}
            );
    	}
    	return classLoader;
    }
    /**
     * @param code Name of the class, used as file name.
     * @param body Source of class
     * @return Compilation error instance (if any)
     */
    public CompilationFailedException getCompilationError(String code, String body)
    {
        try
        {
            getLoader().parseClass
            (
                body, 
                code.replace('.', File.separatorChar)+GROOVY_SUFFIX
            );
            return null;
        }
        catch(CompilationFailedException e)
        {
            return e;
        }
    }
    /**
     * Compiles Groovy code and returns compiled class' instance.
     * @param name Name of class.
     * @return
     * @throws ClassNotFoundException
     */
    public Class<?> getCompiledClass(String name) throws ClassNotFoundException
    {
        // ClassLoader.loadClass(String) goes through the security-checked loadClass(String,
        // boolean) override.
        return getLoader().loadClass(name);
    }
    /**
     * Compiles Groovy code and returns compiled class' instance.
     * @param name Name of Groovy code to load.
     * @return Class
     * @throws ClassNotFoundException
     */
    public Class<?> loadClass(String name) throws ClassNotFoundException
    {
        return getLoader().loadClass(name);
    }
    /**
     * @return ClassLoader of Groovy engine
     */
	public ClassLoader getGroovyClassLoader()
	{
		return getLoader();
	}

}
