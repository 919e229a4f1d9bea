package palio.compiler.groovy;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyResourceLoader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.groovy.control.CompilationFailedException;

import palio.Instance;
import palio.InstanceEvent;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.Palio;
import palio.util.FileStorage;

/**
 * Groovy Engine.
 * <p>
 * Possible improvement:<br>
 * Keeps compiled classes in classpath instead of memory to avoid
 * keeping references forever.
 */
public class GroovyEngine10 extends GroovyClassLoader
{
    private final Instance instance;
    private final File root;
    private final HashMap<Long, String> idToCode = new HashMap<Long, String>();
    private final HashSet<Long> groovyDependency = new HashSet<Long>();
    /**
     * A null ID is ignored.
     */
    public synchronized void addGroovyDependency(Long ID)
    {
        if (ID != null)
        {
            groovyDependency.add(ID);
        }
    }
    /**
     * Creates a Groovy compiler for instance. Should be called once for each instance.
     * @param instance
     * @throws PalioException
     */
    public GroovyEngine10(Instance instance) throws PalioException
    {
        this.instance = instance;
        // The directory is keyed only by instance name under the temp directory.
        this.root = new File(
            System.getProperty("java.io.tmpdir"),
            "groovy/"+instance.getName()
        );
        // The temp directory is on the classpath so sources written there are found by class name.
        addClasspath(root.getPath());
        // Sources are compiled once. Changes take effect only after clearCache.
        setShouldRecompile(false);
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
            "select ID, CODE, TAG from P_OBJECTS where TYPE_ID IN (101, 102)"
        );
        
        setResourceLoader(
        	new GroovyResourceLoader() {
              public URL loadGroovySource( final String name ) throws MalformedURLException {
                  // Dotted name to path, e.g. "a.b.C" gives root + "/a/b/C.groovy".
                  String filename = name.replace('.','/') + ".groovy";
                  String path=root+"/"+filename;
                  File file = new File(path);
                  if( file.exists() ) {
                      return file.toURL();
                  }
                  return null;
              }
			}
        );
    }
    private File getFile(String code)
    {
        return new File(root, code.replace('.', File.separatorChar)+".groovy");
    }
    /**
     * Writes the row stored in param "row" to the disk. It is assumed that
     * row is in map with key "row".
     */
    public void handleRowFetch() throws PalioException
    {
        // Requires param "row" to be an Object[] ordered ID, CODE, TAG as in the constructor's
        // query; other values fail with a cast or null error.
        Object row[] = (Object[])Palio.getParam("row");
        String code=(String)row[1];
		Long id = ((Long)row[0]);
		String tag=((String)row[2]);
		File file = getFile(code);
		writeToFile(file, tag, id, code);
    }
    private void writeToFile(File file, String tag, Long id, String code) throws PalioException
    {
        try
        {
            if (file.exists())
                file.delete();
			FileStorage.writeToFile(file, tag);
			file.deleteOnExit();
        }
        catch( IOException e )
        {
            throw new PalioException(
                "Cannot write groovy class to file "+file.getPath(), 
                e
            );
        }
        // Recorded only after the file was written.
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
    	Set<Long> objectsToClear = new HashSet<Long>(objectsToCheck.size());
    	objectsToClear.addAll(objectsToCheck);
    	boolean anyGroovyChanged = false;
    	synchronized(this)
    	{
            for( Long objectID: objectsToCheck )
            {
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
                    "select CODE, TAG from P_OBJECTS where TYPE_ID IN (101, 102) and ID = "+objectID
                );
                if (row!=null)
                {
                    File file = getFile((String)row[0]);
                    anyGroovyChanged = true;
            		writeToFile(file, (String)row[1], objectID, (String)row[0]);
                }
            }
            if (anyGroovyChanged)
            {
                synchronized( groovyDependency )
                {
                    objectsToClear.addAll(groovyDependency);
                }            
                // This is the no-arg override. It empties groovyDependency and drops the compiled
                // classes, so the dependencies must be copied before this call.
                clearCache();
            }
    	}
        if (anyGroovyChanged)
        {
    		instance.invokeListeners(new InstanceEvent(instance, InstanceEvent.Type.REFRESH));
        }
        return objectsToClear;
    }
    /**
     * Files on disk are left as they are; only the dependency list and the loader's cached classes
     * are cleared.
     */
    public void clearCache()
    {
        synchronized( groovyDependency )
        {
            groovyDependency.clear();
        }
        super.clearCache();
    }
    /**
     * @param ID not used here
     * @param code full name of class (e.g. abc.def.GccClass)
     * @param body not used here
     * @return Compiled result in form of Groovy Class instance.
     * @throws ClassNotFoundException 
     */
    public synchronized Class compileToPalioClass(Long ID, String code, String body) throws ClassNotFoundException
    {
        return loadClass(code, false);
    }
    /**
     * @param code Name of the class, used as file name.
     * @param body Source of class
     * @return Compilation error instance (if any)
     */
    public synchronized CompilationFailedException getCompilationError(String code, String body)
    {
        try
        {
            parseClass
            (
                body, 
                code.replace('.', File.separatorChar)+".groovy"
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
    public synchronized Class getCompiledClass(final String name) throws ClassNotFoundException
    {
        return loadClass(name, false);
    }
    /**
     * Every load is serialized on the engine's monitor, the same one held by
     * clearCache(Collection) while it rewrites files.
     */
    public synchronized Class loadClass(final String name, boolean lookupScriptFiles, boolean preferClassOverScript, boolean resolve)
    throws ClassNotFoundException
    {
        return super.loadClass(name, lookupScriptFiles, preferClassOverScript, resolve);
    }
}
