/*
 * Immutable record of one failed check, holding the target, its name, a message key with
 * parameters, and a severity. It can turn the key into translated text.
 */
package evvotix.commons.validator;

import palio.Groovy;
import palio.PalioException;
import palio.modules.Lang;

public class ValidationFault {

	private final String targetName;
	private final Object target;
	private final String message;
	private final Object[] messageParams;
	private final Level level;

	public ValidationFault(String targetName, Object target, String message, Object[] messageParams, Level faultLevel) {
		this.targetName = targetName;
		this.target = target;
		this.message = message;
		this.messageParams = messageParams;
		this.level = faultLevel;
	}
	
	/**
	 * Shortcut for a fault with no target name and no parameters, always at FATAL level.
	 */
	public ValidationFault(Object target, String message) {
		this(null, target, message, null, Level.FATAL);
	}

	public String getTargetName() {
		return targetName;
	}

	public Object getTarget() {
		return target;
	}
	
	public String getMessage() {
		return message;
	}

	public Object[] getMessageParams() {
		return messageParams;
	}
	
	public Level getLevel() {
		return level;
	}
	
	/**
	 * The message is treated as a key for the palio "lang" module, and the params fill its
	 * placeholders.
	 */
	public String getLocalizedMessage() throws PalioException {
		return ((Lang) Groovy.module("lang")).getTranslation(message, messageParams);
	}
}
