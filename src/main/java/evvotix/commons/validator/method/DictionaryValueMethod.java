/*
 * Fatal-level rule requiring a value, or every element of a collection value, to appear in the
 * configured values. When trimming is on (the default), both a String target and the String
 * entries are trimmed before comparing, so a blank String target passes and padded entries match
 * their trimmed form.
 */
package evvotix.commons.validator.method;

import java.util.Collection;

import evvotix.commons.validator.Level;
import evvotix.commons.validator.ValidationMethod;

import org.apache.commons.lang.StringUtils;

public class DictionaryValueMethod extends ValidationMethod {

	private Collection<Object> values;
	
	private Boolean trimStrings;
	
	{
		this.level = Level.FATAL;
		this.trimStrings = true;
	}
	
	public Collection<Object> getValues() {
		return this.values;
	}
	
	public void setValues(Collection<Object> values) {
		this.values = values;
	}
	
	public Boolean getTrimStringToNull() {
		return this.trimStrings;
	}
	
	public void setTrimStringToNull(Boolean trimStringToNull) {
		this.trimStrings = trimStringToNull;
	}
	
	@Override
	public Boolean invoke(Object target) {
		// Only a top-level String is trimmed here; String elements of a collection are not, so a
		// list holding " a " fails against the entry "a".
		if(target instanceof String && this.trimStrings) {
			target = StringUtils.trimToNull((String) target);
		}
		if (target == null) {
			return true;
		}else if(this.values == null || this.values.isEmpty()) {
			return false;
		}
		// An empty collection passes, because the loop has nothing to reject.
		if (target instanceof Collection<?>) {
			Collection<?> col = (Collection<?>) target;
			for (Object item : col) {
				if (!contains(item)) {
					return false;
				}
			}
			return true;
		}else {
			return contains(target);
		}
	}
	
	private boolean contains(Object target) {
		if(target instanceof String) {
			if(!this.trimStrings) {
				return this.values.contains(target);
			}
			// In trimming mode, non-String entries never match a String target.
			for (Object value : getValues()) {
				if(value instanceof String) {
					value = StringUtils.trimToNull((String) value);
					if(target.equals(value)) {
						return true;
					}
				}
			}
			return false;
		}else {
			return this.values.contains(target);
		}
	}
}
