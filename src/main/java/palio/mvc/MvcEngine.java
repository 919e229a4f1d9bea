/*
 * Dispatches the current request to a controller object. run takes the Groovy class of the object
 * executing in the current context, checks that it implements Controller, and calls
 * dispatchRequest on a cached instance of that class. Each instance is created lazily through its
 * public no-argument constructor and kept, one per class, in a map guarded by a read/write lock.
 * The constructor registers a listener that empties this cache on a REFRESH event, so later
 * requests build fresh controllers.
 */
package palio.mvc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import evvotix.mvc.Controller;

import palio.Current;
import palio.Instance;
import palio.InstanceEvent;
import palio.InstanceListener;
import palio.PalioException;

public class MvcEngine {

    /**
     * Resolved through getSingletonInstance of the Instance reached from Instance.getCurrent().
     */
    public static MvcEngine getInstance()
    {
        Current current = Instance.getCurrent();
        Instance instance = current.getInstance();

        return instance.getSingletonInstance(MvcEngine.class);
    }

    public MvcEngine(Instance instance)
    {
        // Registering here ties the cache's lifetime to the instance's REFRESH events.
        instance.addInstanceListener(new ControllersInstanceListener());
    }

    /**
     * Cached controllers are shared by every request that reaches run for the same class until the
     * cache is cleared.
     */
    private final Map<Class<? extends Controller>, Controller> controllers = new HashMap<>();
    private final ReentrantReadWriteLock controllersLock = new ReentrantReadWriteLock();

    public void run()
            throws PalioException
    {
        Current current = Instance.getCurrent();

        Class<?> currentObjectClass = current.getObjectExecutionContext()
                .getObject()
                .getGroovyClass();

        // A class that is not a Controller raises ClassCastException rather than PalioException.
        if (Controller.class.isAssignableFrom(currentObjectClass)) {
            //noinspection unchecked
            Controller currentController = getControllerInstance((Class<? extends Controller>) currentObjectClass);
            currentController.dispatchRequest();
        } else {
            throw new ClassCastException("Controller class must be type of " + Controller.class.getName());
        }
    }

    private Controller getControllerInstance(Class<? extends Controller> controllerClass)
    {
        ReentrantReadWriteLock.ReadLock readLock = controllersLock.readLock();
        ReentrantReadWriteLock.WriteLock writeLock = controllersLock.writeLock();

        Controller controllerInstance = null;
        // Lookups take the cheap read lock first. A ReentrantReadWriteLock cannot upgrade a read
        // lock, so the read lock is released before the write lock is requested.
        readLock.lock();
        try {
            controllerInstance = controllers.get(controllerClass);
            if (controllerInstance == null) {
                readLock.unlock();

                writeLock.lock();
                try {
                    // Checked again because another thread may have stored an instance between
                    // releasing the read lock and taking the write lock.
                    controllerInstance = controllers.get(controllerClass);
                    if (controllerInstance == null) {
                        try {
                            controllerInstance = controllerClass.getConstructor().newInstance();
                        } catch (Exception ex) {
                            // Any reflection failure, such as a missing constructor or a
                            // constructor that throws, ends up here with a message naming the
                            // class.
                            throw new RuntimeException("Unable to create instance of " + controllerClass.getName()
                                    + " controller. Controller must have public default constructor");
                        }
                        // Only successful creations are cached, so a class that fails to
                        // instantiate is retried on every request.
                        controllers.put(controllerClass, controllerInstance);
                    }
                } finally {
                    // downgrade to the read lock before releasing the write lock
                    readLock.lock();
                    writeLock.unlock();
                }
            }
            return controllerInstance;

        } finally {
            // Exactly one read lock is held at this point on both paths, either the original one
            // or the downgraded one, so a single unlock balances it.
            readLock.unlock();
        }
    }

    private void clearControllers()
    {
        // The write lock waits for lookups in progress. Controllers already handed out stay in use
        // by their callers.
        controllersLock.writeLock().lock();

        try {
            controllers.clear();
        } finally {
            controllersLock.writeLock().unlock();
        }
    }

    private class ControllersInstanceListener
            implements InstanceListener
    {
        @Override
        public void handleInstanceEvent(InstanceEvent event) throws PalioException
        {
            // Only REFRESH is acted on; every other event type is ignored.
            switch (event.getEventType()) {
                case REFRESH:
                    clearControllers();
                    break;
            }
        }
    }

}
