package palio.modules.core;

import java.util.Properties;

import palio.Instance;

/**
 * Base class for modules that take configuration parameters.
 *
 */
public abstract class ParamsModule extends Module {

	public ParamsModule(Instance instance) {
		super(instance);
	}
	
	public ParamsModule(Instance instance, Properties parameters) {
		super(instance, parameters);
	}
	
}
