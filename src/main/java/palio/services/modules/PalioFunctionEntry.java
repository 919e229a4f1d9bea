/*
 * Serializable record of a function's method name, result type and argument type names; its public
 * final fields are set once, by the constructor.
 */
package palio.services.modules;

import java.io.Serializable;

public class PalioFunctionEntry implements Serializable {
    static final long serialVersionUID = -4771042908646873062L;

    public final String resultType;
	public final String methodName;
	public final String[] argumentTypes;

	public PalioFunctionEntry(String[] argumentTypes, String methodName, String resultType) {
		this.argumentTypes = argumentTypes;
		this.methodName = methodName;
		this.resultType = resultType;
	}
}
