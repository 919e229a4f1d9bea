/*
 * Keeps a fixed static table from short names such as "regexp" or "pesel" to validation method
 * classes, plus a per-instance cache from each bean class to its per-property lists of validation
 * method data. getInstance hands out the singleton held by the current palio Instance, or null
 * when no current context exists. getBeanPropertiesValidationMethodsData fills the cache lazily
 * under a read/write lock and calls BeanValidatorUtils only on a miss. The constructor registers a
 * listener so that a REFRESH event on the instance empties the cache, and the next lookup for each
 * bean class recomputes its entry.
 */
package evvotix.commons.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import evvotix.commons.validator.method.AlphaMethod;
import evvotix.commons.validator.method.AlphaSpaceMethod;
import evvotix.commons.validator.method.AlphanumericMethod;
import evvotix.commons.validator.method.AlphanumericSpaceMethod;
import evvotix.commons.validator.method.DateRangeMethod;
import evvotix.commons.validator.method.DictionaryValueMethod;
import evvotix.commons.validator.method.EmailMethod;
import evvotix.commons.validator.method.EqualsMethod;
import evvotix.commons.validator.method.LengthMethod;
import evvotix.commons.validator.method.LengthRangeMethod;
import evvotix.commons.validator.method.MaxDateMethod;
import evvotix.commons.validator.method.MaxLengthMethod;
import evvotix.commons.validator.method.MinDateMethod;
import evvotix.commons.validator.method.MinLengthMethod;
import evvotix.commons.validator.method.NipMethod;
import evvotix.commons.validator.method.NumericMethod;
import evvotix.commons.validator.method.NumericSpaceMethod;
import evvotix.commons.validator.method.PeselMethod;
import evvotix.commons.validator.method.PostcodePlMethod;
import evvotix.commons.validator.method.RegexpMethod;
import evvotix.commons.validator.method.RegonMethod;
import evvotix.commons.validator.method.RequiredAllMethod;
import evvotix.commons.validator.method.RequiredLimitMethod;
import evvotix.commons.validator.method.RequiredMethod;
import evvotix.commons.validator.method.SexWithPeselMethod;

import palio.Current;
import palio.Instance;
import palio.InstanceEvent;
import palio.InstanceListener;
import palio.PalioException;

public class ValidationMethodsRegister {

	/**
	 * Filled once by the static initializer below and never written afterwards in this class, so
	 * get reads it without a lock; it holds 25 entries, each key mapping to a different class.
	 */
	private static Map<String, Class<? extends ValidationMethod>> validationMethodClasses = new HashMap<String, Class<? extends ValidationMethod>>();
	static {
		validationMethodClasses.put("length", LengthMethod.class);
		validationMethodClasses.put("lengthRange", LengthRangeMethod.class);
		validationMethodClasses.put("minLength", MinLengthMethod.class);
		validationMethodClasses.put("maxLength", MaxLengthMethod.class);
		validationMethodClasses.put("regexp", RegexpMethod.class);
		validationMethodClasses.put("alpha", AlphaMethod.class);
		validationMethodClasses.put("alphanumeric", AlphanumericMethod.class);
		validationMethodClasses.put("alphaSpace", AlphaSpaceMethod.class);
		validationMethodClasses.put("alphanumericSpace", AlphanumericSpaceMethod.class);
		validationMethodClasses.put("numeric", NumericMethod.class);
		validationMethodClasses.put("numericSpace", NumericSpaceMethod.class);
		validationMethodClasses.put("dateRange", DateRangeMethod.class);
		validationMethodClasses.put("minDate", MinDateMethod.class);
		validationMethodClasses.put("maxDate", MaxDateMethod.class);
		validationMethodClasses.put("requiredAll", RequiredAllMethod.class);
		validationMethodClasses.put("requiredLimit", RequiredLimitMethod.class);
		validationMethodClasses.put("required", RequiredMethod.class);
		validationMethodClasses.put("equals", EqualsMethod.class);
		validationMethodClasses.put("dictionary", DictionaryValueMethod.class);
		validationMethodClasses.put("email", EmailMethod.class);
		validationMethodClasses.put("pesel", PeselMethod.class);
		validationMethodClasses.put("nip", NipMethod.class);
		validationMethodClasses.put("regon", RegonMethod.class);
		validationMethodClasses.put("postcodePL", PostcodePlMethod.class);
		validationMethodClasses.put("sexWithPesel", SexWithPeselMethod.class);
	}

	/**
	 * Exact, case-sensitive lookup that gives null for an unknown name, since HashMap.get returns
	 * null on a miss: "postcodePL" finds PostcodePlMethod but "postcodepl" or "Email" gives null.
	 */
	public static Class<? extends ValidationMethod> get(String name) {
		return validationMethodClasses.get(name);
	}

	/**
	 * Callers must handle null here, because outside a palio context there is no current instance
	 * to hold the singleton.
	 */
	public static ValidationMethodsRegister getInstance() {
		Current current = Instance.getCurrent();
		if (current == null) {
			// do nothing, ie. run outside of palio
			return null;
		}
		Instance instance = current.getInstance();
		return instance.getSingletonInstance(ValidationMethodsRegister.class);
	}

	/**
	 * Mapowanie: klasa bean -> (mapowanie: nazwa property -> lista
	 * zaannotowanych metod walidujacych bieżacy field)
	 */
	private Map<Class<?>, Map<String, List<ValidationMethodData>>> beanPropertiesValidationMethodsDataCache = new HashMap<Class<?>, Map<String, List<ValidationMethodData>>>();
	/**
	 * One lock guards every read and write of the plain HashMap above, which is not thread safe on
	 * its own.
	 */
	private final ReentrantReadWriteLock beanFieldsValidationMethodsDataCacheLock = new ReentrantReadWriteLock();

	/**
	 * The listener is an inner class, so it holds this register and clears this instance's cache,
	 * not another's.
	 */
	public ValidationMethodsRegister(Instance instance) {
		instance.addInstanceListener(new ValidationMethodsRegisterInstanceListener());
	}

	/**
	 * Returns the same map object that stays in the cache, so every caller for a bean class shares
	 * it until a REFRESH clears the cache.
	 */
	public Map<String, List<ValidationMethodData>> getBeanPropertiesValidationMethodsData(Class<?> beanClass) {

		final ReentrantReadWriteLock.ReadLock readLock = beanFieldsValidationMethodsDataCacheLock.readLock();
		final ReentrantReadWriteLock.WriteLock writeLock = beanFieldsValidationMethodsDataCacheLock.writeLock();

		Map<String, List<ValidationMethodData>> beanPropertiesValidationMethodsData = null;
		readLock.lock();
		try {
			// Fast path: once an entry exists, many threads can read it at the same time under the
			// shared read lock.
			beanPropertiesValidationMethodsData = beanPropertiesValidationMethodsDataCache.get(beanClass);
			if (beanPropertiesValidationMethodsData == null) {
				// ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so the read
				// lock must be released first or this thread would block forever waiting on
				// itself.
				readLock.unlock();
				writeLock.lock();
				try {
					// sprawdzamy ponownie, gdyż w miedzyczasie mógl to policzyc ktoś inny
					beanPropertiesValidationMethodsData = beanPropertiesValidationMethodsDataCache
							.get(beanClass);
					// Between the unlock and the lock another thread may have stored the entry, so
					// it is checked again to avoid computing it twice; if the computation gives
					// null, that null is stored, get still misses, and later calls recompute.
					if (beanPropertiesValidationMethodsData == null) {
						beanPropertiesValidationMethodsData = BeanValidatorUtils
								.getPropertiesValidationMethodsData(beanClass);
						beanPropertiesValidationMethodsDataCache.put(beanClass,
								beanPropertiesValidationMethodsData);
					}
				} finally {
					// Downgrade: taking the read lock while still holding the write lock is
					// allowed, and it keeps the read lock held for the outer finally to release,
					// even when the computation throws and nothing is cached.
					readLock.lock();
					writeLock.unlock();
				}
			}
			return beanPropertiesValidationMethodsData;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Taking the write lock waits until all current readers finish, so no lookup sees a
	 * half-cleared map.
	 */
	private void clearBeanFieldsValidationMethodsData() {
		beanFieldsValidationMethodsDataCacheLock.writeLock().lock();
		try {
			beanPropertiesValidationMethodsDataCache.clear();
		} finally {
			beanFieldsValidationMethodsDataCacheLock.writeLock().unlock();
		}
	}

	private class ValidationMethodsRegisterInstanceListener implements InstanceListener {
		@Override
		public void handleInstanceEvent(InstanceEvent event) throws PalioException {
			// Only REFRESH clears the cache; every other event type is ignored.
			switch (event.getEventType()) {
			case REFRESH:
				clearBeanFieldsValidationMethodsData();
				break;
			}
		}
	}
}
