/*
 * Lazily creates and caches one instance per class, shared by all callers of a manager.
 * getInstance looks up under the read lock and, on a miss, switches to the write lock, checks
 * again, builds the object through the factory and stores it. removeInstance drops an entry so
 * that the next lookup builds a new one.
 */
package palio;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Klasa słuzy do utrzymywania i zarządzania singletonami.
 */
public class SingletonsManager {

  private final SingletonsFactory singletonsFactory;
  private final ReadWriteLock singletonsLock = new ReentrantReadWriteLock();
  private final Map<Class<?>, Object> singletons = new IdentityHashMap<Class<?>, Object>();

  public SingletonsManager(){
      this(null);
  }

  public SingletonsManager(SingletonsFactory singletonsFactory) {
    // A null factory falls back to the default one, which needs a public no-argument constructor.
    this.singletonsFactory = singletonsFactory == null ? new DefaultSingletonsFactory() : singletonsFactory;
  }

  public Object getInstance(Class<?> instanceClass) {
    singletonsLock.readLock().lock();
    try {
      Object instance = singletons.get(instanceClass);
      if(instance == null) {
        try {
          // The read lock must be released before taking the write lock, because a thread holding
          // a ReentrantReadWriteLock read lock cannot acquire its write lock and would block
          // forever.
          singletonsLock.readLock().unlock();

          singletonsLock.writeLock().lock();
          // ponowne sprawdzenie, bo inny wątek mógł w międzyczasie utworzyć instancję
          instance = singletons.get(instanceClass);

          if(instance == null) {
            instance = singletonsFactory.createInstance(instanceClass);
            singletons.put(instanceClass, instance);
          }
        } catch(Exception ex) {
          throw new RuntimeException("Unable to instantiate a singleton object. Singleton class should have a default public constructor.");
        } finally {
          // Taking the read lock again while still holding the write lock downgrades the lock, so
          // the outer finally's unlock stays balanced.
          singletonsLock.readLock().lock();
          singletonsLock.writeLock().unlock();
        }
      }
      return instance;
    } finally {
      singletonsLock.readLock().unlock();
    }
  }

  public void removeInstance(Class<?> instanceClass) {
    try {
      singletonsLock.writeLock().lock();
      singletons.remove(instanceClass);
    } finally {
      singletonsLock.writeLock().unlock();
    }
  }

  public static class DefaultSingletonsFactory implements SingletonsFactory{
      public Object createInstance(Class<?> instanceClass) throws Exception {
          return instanceClass.newInstance();
      }
  }

  public static interface SingletonsFactory{
      /**
       * Zwraca nową instancję wskazanej klasy.
       * @param instanceClass Klasa instancji tworzonej.
       * @return Instancja klasy lub wyjątek.
       */
      Object createInstance(Class<?> instanceClass) throws Exception;
  }

}
