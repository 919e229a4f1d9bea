/*
 * Holds an immutable named parameter whose string value is converted according to a type tag.
 * "Long" goes through Long.valueOf, "Date" through Palio.toDate with the given format, and
 * "String", an empty tag or null keep the text as it is. Any other tag throws a HetmanException.
 */
package palio.modules.hetman;

import palio.modules.Palio;
import palio.modules.hetman.exceptions.HetmanException;
import palio.resources.PResources;

public class Param {

    private final String name;
    private final Object value;
    private final String comment;

    public Param(String name, String value) throws HetmanException {

        // Treats the value as a String and leaves the comment null.
        this(name, value, null, null, null);
    }

    public Param(String name, String value, String type, String format, String comment) throws HetmanException {

        this.name = name;
        this.comment = comment;
        if ("Long".equals(type)) {

            // A non-numeric or null value throws NumberFormatException, not HetmanException.
            this.value = Long.valueOf( value );

        } else if ("Date".equals(type)) {

            this.value = Palio.toDate( value, format);
            
        } else if ("String".equals(type) || "".equals(type) || type==null) {

            this.value = value;
        } else {

            throw new HetmanException(PResources.get("Module.Hetman.Error.UnsupportedParamType", type));
        }
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public String getComment() {
        return comment;
    }

}
