/*
 * Base class for one validation check. Its settings can be filled from a property map in JavaBeans
 * style, and it carries the message key, parameters and level used when it fails. Subclasses
 * implement invoke.
 */
package evvotix.commons.validator;

import java.util.Map;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.PropertyUtilsBean;

public abstract class ValidationMethod {

	static private BeanUtilsBean beanUtils;

	static {
		ConvertUtilsBean convertUtils = new ConvertUtilsBean();
		// Conversion errors don't throw; unconvertible values become null, or empty arrays for
		// array types.
		convertUtils.register(false, true, 0);
		beanUtils = new BeanUtilsBean(convertUtils, new PropertyUtilsBean());
	}
	
	/**
	 * The default key comes from the runtime subclass, for example com.x.MinLength gives
	 * "com.x.MinLength.faultMessage".
	 */
	private String faultMessage = getClass().getName() + ".faultMessage";

	private Object[] faultMessageParams = null;

	protected Level level = Level.FATAL;
	
	public String getFaultMessage() {
		return faultMessage;
	}

	public void setFaultMessage(String faultMessage) {
		this.faultMessage = faultMessage;
	}

	public Object[] getFaultMessageParams() {
		return faultMessageParams;
	}
	
	public void setFaultMessageParams(Object... faultMessageParams) {
		this.faultMessageParams = faultMessageParams;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	@SuppressWarnings("unchecked")
	public ValidationMethod setProperties(Map<String,Object> methodProperties) {
		try {
			beanUtils.populate(this, methodProperties);
			return this;
		} catch (Exception ex) {
			throw new ValidatorException("Method class should be compatible with JavaBeans specification", ex);
		}
	}

	public abstract Boolean invoke(Object targetBean);
}
