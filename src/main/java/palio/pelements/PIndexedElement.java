package palio.pelements;

/**
 * Element that is cached by its ID and also by a second, unique value
 * (a name or a code), e.g. roles, privileges, regions and users.
 */
public interface PIndexedElement extends PElement {

    /**
     * Returns the value under which this element is kept in the name cache of the instance.
     */
    String getIndexedValue();

}
