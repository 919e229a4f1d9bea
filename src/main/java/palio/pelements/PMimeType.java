package palio.pelements;

import java.io.Serializable;

/**
 * MIME type as stored in P_MIME_TYPES (ID, NAME, VALUE).
 */
public final class PMimeType implements Serializable, PElement {

    // ------------------------------------------------------- static fields --

    private static final long serialVersionUID = 3206271580927716390L;

    // -------------------------------------------------------------- fields --

    private final Long ID;
    private final String name;
    private final String value;

    // -------------------------------------------------------- constructor --

    /**
     * Creates MIME type from existing data.
     * @param ID of this MIME type
     * @param name of this MIME type
     * @param value of this MIME type, e.g. <tt>text/html</tt>
     */
    public PMimeType(Long ID, String name, String value) {
        this.ID = ID;
        this.name = name;
        this.value = value;
    }

    // -------------------------------------------------------------- getters --

    public final Long getID() {
        return ID;
    }

    /**
     * Returns the MIME type itself, e.g. <tt>image/png</tt>.
     */
    public final String getValue() {
        return value;
    }

}
