package palio.pelements;

/**
 * Element of an instance that is read through the Palio connector and kept in the
 * instance caches under its database ID.
 */
public interface PElement {

    /**
     * Returns the database ID of this element.
     */
    Long getID();

}
