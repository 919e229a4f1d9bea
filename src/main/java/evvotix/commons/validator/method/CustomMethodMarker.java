package evvotix.commons.validator.method;

import evvotix.commons.validator.ValidationMethod;

/**
 * Any custom validation method needs to extend this class.
 */
public abstract class CustomMethodMarker extends ValidationMethod {

}
