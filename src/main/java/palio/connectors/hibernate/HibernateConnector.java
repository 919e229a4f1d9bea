/*
 * Exposes Hibernate sessions built from the connector's properties, from an optional XML
 * configuration stored in a platform object or an optional configuration file, and from mappings
 * given either as resource files or as annotated classes. The session factory is built lazily or
 * on lifecycle events, and it is guarded by a read-write lock: readers share it, while building or
 * discarding it takes the write lock. An instance listener drops the factory on refresh or when
 * the config object changes, and rebuilds it when the instance becomes READY. A later
 * getSessionFactory call rebuilds a dropped factory. The dedicated transaction methods all act on
 * the current session of that factory.
 */
package palio.connectors.hibernate;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;
import org.hibernate.connection.DriverManagerConnectionProvider;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import palio.Current;
import palio.Groovy;
import palio.Instance;
import palio.InstanceEvent;
import palio.InstanceLifeCycleState;
import palio.InstanceLifeCycleStateChangeEvent;
import palio.InstanceListener;
import palio.PalioException;
import palio.annotations.Assigned;
import palio.connectors.Connector;
import palio.connectors.DedicatedConnectionSupport;
import palio.pelements.PElement;
import palio.pelements.PObject;

public class HibernateConnector extends Connector implements DedicatedConnectionSupport
{
	private static final String MAPPING_ANNOTATION = "annotation";

	private static final String PROPERTY_USERNAME = "user";

	private static final String PROPERTY_PASSWORD = "password";

	private static final String PROPERTY_DRIVER = "driver";

	private static final String PROPERTY_DIALECT = "dialect";

	private static final String PROPERTY_CONFIG_OBJECT = "configObject";

	private static final String PROPERTY_CONFIG_FILE = "configFile";

	private SessionFactory sessionFactory;

	private boolean isAnnotationBasedConfiguration;

	/**
	 * Names of the classes mapped by the last annotation-based build; it is null until such a
	 * build runs.
	 */
	private Set<String> mappingClassNames;

	private final ReentrantReadWriteLock configurationLock = //
	new ReentrantReadWriteLock();

	/**
	 * Code of the config object actually loaded by the last build; isConfigObject compares element
	 * codes against it.
	 */
	private String configObjectCode;

	public HibernateConnector(String url, Properties properties)
	{
		super(url, properties);

		// An empty or null URL leaves any hibernate.connection.url already present in the
		// properties untouched.
		if ((url != null) && (!url.isEmpty()))
			this.properties.put("hibernate.connection.url", url);

		// Short connector property names are copied to Hibernate's names only when they are
		// non-empty.
		putHibernateProperty(PROPERTY_USERNAME, "hibernate.connection.username");
		putHibernateProperty(PROPERTY_PASSWORD, "hibernate.connection.password");
		putHibernateProperty(PROPERTY_DRIVER, "hibernate.connection.driver_class");
		putHibernateProperty(PROPERTY_DIALECT, "hibernate.dialect");
	}

	public Session getCurrentSession()
	{
		return getSessionFactory().getCurrentSession();
	}

	public Session getNewSession()
	{
		return getSessionFactory().openSession();
	}

	private SessionFactory getSessionFactory()
	{
		ReentrantReadWriteLock.ReadLock readLock = configurationLock.readLock();
		ReentrantReadWriteLock.WriteLock writeLock = configurationLock.writeLock();
		readLock.lock();
		try
		{
			// The read lock cannot be upgraded, so it is released before taking the write lock.
			if (sessionFactory == null)
			{
				readLock.unlock();
				writeLock.lock();

				try
				{
					// The check is repeated because another thread may have built the factory
					// while this one waited for the write lock.
					if (sessionFactory == null)
						initHibernate();
				}
				finally
				{
					// The read lock is taken before the write lock is released, so the factory
					// cannot be freed before it is returned; the outer finally releases this read
					// lock.
					readLock.lock();
					writeLock.unlock();
				}
			}

			return sessionFactory;
		}
		catch (Throwable ex)
		{
			// Build failures are already logged by initHibernate, so callers get an unchecked
			// exception pointing to the connector logs.
			throw new RuntimeException("Session factory has't been created "//
					+ "(caused probably by configuration problems). "//
					+ "See connector logs.", ex);
		}
		finally
		{
			readLock.unlock();
		}
	}

	private void freeSessionFactory()
	{
		try
		{
			configurationLock.writeLock().lock();
			if (sessionFactory != null)
				sessionFactory.close();
			// Leaving null makes the next getSessionFactory call rebuild the factory.
			sessionFactory = null;
		}
		finally
		{
			configurationLock.writeLock().unlock();
		}
	}

	private void initHibernateSynchronized() throws PalioException
	{
		try
		{
			configurationLock.writeLock().lock();
			initHibernate();
		}
		finally
		{
			configurationLock.writeLock().unlock();
		}
	}

	/**
	 * The caller must hold the write lock, since sessionFactory and the mapping fields are
	 * replaced here.
	 */
	private void initHibernate() throws PalioException
	{
		try
		{
			if (sessionFactory != null)
				sessionFactory.close();

			String mappingMethod = properties.getProperty("mappingMethod");
			Configuration configuration;
			// Only the value "annotation" selects annotated classes; any other value, or none,
			// uses mapping resource files.
			if (MAPPING_ANNOTATION.equals(mappingMethod))
			{
				isAnnotationBasedConfiguration = true;
				configuration = createAnnotationConfiguration();
			}
			else
			{
				isAnnotationBasedConfiguration = false;
				configuration = createStandardConfiguration();
			}

			configuration.setProperty("hibernate.connection.provider_class",
					DriverManagerConnectionProvider.class.getName());

			String configFile = properties.getProperty(PROPERTY_CONFIG_FILE);
			// This local variable shadows the field, which is set only once the object has
			// actually been loaded.
			String configObjectCode = properties.getProperty(PROPERTY_CONFIG_OBJECT);
			PObject configObject = null;

			if ((configObjectCode != null) && (!configObjectCode.isEmpty()))
			{
				try
				{
					configObject = instance
							.getObject(instance.getElementByCodeCache().getElementByCode(
									Instance.OBJECT, configObjectCode));
				}
				catch (PalioException ex)
				{
					// A missing object only logs a warning and falls back to the config file, if
					// one is given.
					logWarning("Loading OBJECT DOES NOT EXIST: " + configObjectCode);
				}
			}

			// The config object takes precedence, and the file is read only when no object was
			// loaded.
			if (configObject != null)
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// no external entities in the configuration document
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document configObjectContentDocument = builder
						.parse(new InputSource(new StringReader(configObject.getTag())));
				this.configObjectCode = configObjectCode;

				configuration = configuration.configure(configObjectContentDocument);
				log("Loading config object " + configObjectCode);
			}
			else if ((configFile != null) && !configFile.isEmpty())
			{
				File file = new File(configFile);
				if (file.exists())
				{
					configuration = configuration.configure(file);
					log("Loading config file " + configFile);
				}
				else
				{
					logWarning("Loading FILE DOES NOT EXIST: " + configFile);
				}
			}

			// The connector properties are applied after the XML, so their values are set last.
			configuration.addProperties(properties);

			ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();

			try
			{
				// The Groovy class loader is installed so that Hibernate can load classes defined
				// through the Groovy engine; the previous loader is restored in the finally block
				// even if the build fails.
				Thread.currentThread().setContextClassLoader(
						instance.getGroovyEngine().getGroovyClassLoader());
				sessionFactory = configuration.buildSessionFactory();
			}
			finally
			{
				Thread.currentThread().setContextClassLoader(currentClassLoader);
			}

			log("SessionFactory created");
		}
		catch (Throwable ex)
		{
			logError("Unable to initialize hibernate connection:" + name, ex);
			// Every failure, including XML parsing errors, is logged with the connector name and
			// then rethrown as a PalioException.
			throw PalioException.putException(ex);
		}
	}

	private static final String GET_JPA_MAPPING_CLASS_OBJECTS_SQL = //
	"select CODE from P_OBJECTS where TYPE_ID=" + PObject.Type.JPA_MAPPING_CLASS.getId();

	private Configuration createAnnotationConfiguration()
	{
		AnnotationConfiguration cfg = new AnnotationConfiguration();

		// Both sources go into sets, so a class named in the property and in the database is added
		// only once.
		Set<String> mappingClassNames = new HashSet<String>();
		Set<Class<?>> mappingClasses = new HashSet<Class<?>>();

		String configFileMappingClassNames = properties.getProperty("mapClasses");
		if (configFileMappingClassNames != null && configFileMappingClassNames.length() > 0)
		{
			// Names are split on ";" and trimmed, so "a.B; a.C" yields "a.B" and "a.C"; names that
			// cannot be resolved are only logged.
			String[] classNames = configFileMappingClassNames.split(";");
			for (String className : classNames)
			{
				Class<?> clazz = getMappingClass(className.trim());
				if (clazz == null)
				{
					logWarning("configure: Class " + className + " not found");
				}
				else
				{
					mappingClasses.add(clazz);
					mappingClassNames.add(clazz.getName());
				}
			}
		}

		List<Object[]> queryResult = null;
		try
		{
			// A database error is logged and skipped, so the configuration then holds only the
			// classes from the property.
			queryResult = getInstance().getPalioConnector().read(GET_JPA_MAPPING_CLASS_OBJECTS_SQL);
		}
		catch (PalioException ex)
		{
			logError("configure: Error while getting mapping class names from database", ex);
			queryResult = null;
		}

		if (queryResult != null && !queryResult.isEmpty())
		{
			for (Object[] row : queryResult)
			{
				String className = (String) row[0];
				// Unlike the property list, database entries are kept only when their class is
				// assigned to this connector.
				Class<?> clazz = getAnnotatedMappingClass(className);
				if (clazz != null)
				{
					mappingClasses.add(clazz);
					mappingClassNames.add(clazz.getName());
				}
				else
				{
					logWarning("configure: Class " + className + " not found or is not assigned "
							+ "to any connector.");
				}
			}
		}

		for (Class<?> clazz : mappingClasses)
		{
			cfg.addAnnotatedClass(clazz);
			log("HibernateConnector@configure " + clazz);
		}

		// The field is replaced only after every class has been collected.
		this.mappingClassNames = mappingClassNames;

		return cfg;
	}

	private Class<?> getAnnotatedMappingClass(String className)
	{
		Class<?> clazz = getMappingClass(className);
		if (clazz == null)
			return null;

		Assigned assignedAnnotation = clazz.getAnnotation(Assigned.class);
		if (assignedAnnotation != null //
				&& assignedAnnotation.connector() != null
				&& Arrays.asList(assignedAnnotation.connector()).contains(getName()))
			return clazz;

		return null;
	}

	private Class<?> getMappingClass(String className)
	{
		// A Current object is set for this thread when none is set yet, before the class is
		// resolved through Groovy.
		if (Instance.getCurrent() == null)
			Instance.setCurrent(new Current(instance));
		try
		{
			return Groovy.getClass(className);
		}
		catch (Exception ex)
		{
			// Any lookup failure is reported as null, so callers treat it as "not found".
			return null;
		}
	}

	private boolean isElementHibernateConnectorRelated(PElement element)
	{
		if (isConfigObject(element))
			return true;

		if (element instanceof PObject)
		{
			PObject palioObject = (PObject) element;

			// Object codes are compared with class names, because mapping class objects use the
			// class name as their code.
			if (mappingClassNames != null && mappingClassNames.contains(palioObject.getCode()))
				return true;
			/*
			 * In case of initially processed mapping class object
			 * do not read and parse its value, so do not use cached
			 * method for Hibernate mapping classes.
			 */
			if (palioObject.getType() == PObject.Type.JPA_MAPPING_CLASS //
					&& getAnnotatedMappingClass(palioObject.getCode()) != null)
				return true;
		}

		return false;
	}

	private boolean isConfigObject(PElement element)
	{
		if (element instanceof PObject)
		{
			PObject palioObject = (PObject) element;
			// The result stays false until a config object has been loaded.
			if (configObjectCode != null && configObjectCode.equals(palioObject.getCode()))
				return true;
		}

		return false;
	}

	private Configuration createStandardConfiguration()
	{
		Configuration cfg = new Configuration();

		String mappingString = properties.getProperty("mappings");
		if (mappingString != null && mappingString.length() > 0)
		{
			String[] mappings = mappingString.split(";");
			for (String mappingFile : mappings)
			{
				// Resource paths are split on ";" without trimming, so spaces around names stay
				// part of the path.
				cfg.addResource(mappingFile);
				log("configure " + mappingFile);
			}
		}
		return cfg;
	}

	private void putHibernateProperty(String connectorParameterName, String hibernateParameterName)
	{
		String propertyValue = properties.getProperty(connectorParameterName);
		if ((propertyValue != null) && !propertyValue.isEmpty())
			properties.put(hibernateParameterName, propertyValue);
	}

	@Override
	public void init() throws PalioException
	{
		super.init();
		// A factory is built right away only when the instance is already running; otherwise the
		// READY event below builds it.
		if (getInstance().getState() == InstanceLifeCycleState.RUNNING)
		{
			initHibernateSynchronized();
		}

		getInstance().addInstanceListener(new InstanceListener()
		{
			@Override
			public void handleInstanceEvent(InstanceEvent event) throws PalioException
			{
				switch (event.getEventType())
				{
				case ELEMENT_CHANGED:
					// Only a change to the loaded config object drops the factory; other elements
					// are ignored here.
					if (isConfigObject(event.getElement()))
						freeSessionFactory();
					break;
				case REFRESH:
					freeSessionFactory();
					break;
				case LIFE_CYCLE_STATE:
					if (((InstanceLifeCycleStateChangeEvent) event).getLifeCycleState() //
					== InstanceLifeCycleState.READY)
					{
						// The rebuild takes the write lock, so it waits for any reader that is
						// currently using the old factory.
						initHibernateSynchronized();
					}
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	public void close()
	{
		getSessionFactory().close();
	}

	@Override
	public void refresh() throws PalioException
	{
	}

	@Override
	public void dedicatedCommit() throws PalioException
	{
		// Commits the transaction of the current session, the one begun by dedicatedStart.
		getCurrentSession().getTransaction().commit();
	}

	@Override
	public void dedicatedRollback() throws PalioException
	{
		getCurrentSession().getTransaction().rollback();
	}

	@Override
	public void dedicatedStart() throws PalioException
	{
		getCurrentSession().beginTransaction();
	}

	@Override
	public void dedicatedStop() throws PalioException
	{
		// Closes the current session, which ends the dedicated unit of work.
		getCurrentSession().close();
	}

	@Override
	public boolean isTransaction() throws PalioException
	{
		return getCurrentSession().getTransaction().isActive();
	}
}
