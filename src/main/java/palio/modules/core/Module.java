package palio.modules.core;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Properties;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.modules.Lang;

/**
 * Abstract class that every module must extend. Public methods declared by the concrete module class
 * are collected as this module's description.
 * @see Instance
 */
public abstract class Module implements CurrentModuleDataKeys {

	/**
	 * Public methods declared by this module's class.
	 */
	private final Object[] description;
	
	private final Properties parameters;

	/**
	 * Reference to instance on which this module works.
	 */
	protected final Instance instance;

	/**
	 * @param instance on which we create this module
	 * @deprecated
	 *  use constructor with parameters {@link #Module(Instance, Properties)} instead
	 */
	@Deprecated
	public Module(Instance instance) {
		this(instance,null);
	}


	/**
	 * @param instance on which we create this module
	 * @param parameters constructor configuration parameters
	 */
	public Module(Instance instance, Properties parameters) {
		this.instance = instance;
		ArrayList<Method> methods = new ArrayList<Method>();
		for (Method aMet : this.getClass().getDeclaredMethods()) {
			if ((aMet.getModifiers() & Modifier.PUBLIC) != 0) {
				methods.add(aMet);
			}
		}
		description = methods.toArray();
		this.parameters = parameters;
	}

	/**
	 * Get version of this module.
	 */
	public abstract String getVersion();

	/**
	 * @return Returns this module's methods that are declared public.
	 */
	public final Object[] getDescription(){
		return description;
	}

	/**
	 * Retrieve configuration parameter for this module
	 * @param name
	 * @return value, or <code>null</code> if there are no parameters or name is <code>null</code>
	 */
	public final String getConfigParam(String name){		
		if(parameters!=null && name!=null)
			return parameters.getProperty(name);
		return null;
	}
	
	private volatile boolean translationsNotInited = true;
	
	/**
	 * Returns translated value for key that is from this module locale file
	 * @param key
	 * @return requested translation, or the key itself on error
	 */
	public String getModuleTranslation(String key) {
		try{
			Lang lang = (Lang)instance.getModule("lang");
			if (translationsNotInited){
				synchronized (this){
					if (translationsNotInited){
						initModuleTranslations();
						translationsNotInited = false;
					}
				}
			}
			return lang.getTranslation(key, this.getClass().getName());
		} catch (PalioException ex) {
			Logger.error(Instance.getCurrent().getInstance(),"[" + getClass().getName() + "] getting translation error for key: " + key, ex);
			return key;
		}
	}

	/**
	 * This method is used by method {@link #getModuleTranslation(String)} 
	 * to automatically initialize module's translations when they are needed for the first time.
	 * Default implementation is empty; this method should be overriden and placed translation here.
	 * 
	 * @throws PalioException
	 */
	
	protected void initModuleTranslations() throws PalioException {
		// insererowac tutaj tlumaczenia tego modulu
	}

	/**
	 * Set a new translation for key and concrete language in this module locale file.
	 * @param key
	 * @param langCode
	 * @param text translation
	 * @throws PalioException when error during write
	 */
	protected void setModuleTranslation(String key, String langCode, String text) throws PalioException {
		Lang lang = (Lang)instance.getModule("lang");
		lang.insertTranslation(key, langCode, this.getClass().getName(), text);
	}

}
