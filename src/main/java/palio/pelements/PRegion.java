package palio.pelements;

import java.io.Serializable;

import palio.Instance;
import palio.PalioException;
import palio.connectors.PalioConnectable;

/**
 * A region record held in the instance cache and indexed by name. parentID refers to another
 * region.
 */
public final class PRegion implements Serializable, PIndexedElement {

    // ------------------------------------------------------- static fields --

    private static final long serialVersionUID = 7067061350920662574L;

    // -------------------------------------------------------------- fields --

    private final Long ID;
    private Long parentID;
    private String name;
    private String displayName;

    // -------------------------------------------------------- constructor --

    /**
     * Creates region from existing data.
     * @param ID of this region
     * @param parentID of this region
     * @param name of this region
     * @param displayName of this region
     */
    public PRegion(Long ID, Long parentID, String name, String displayName) {
        this.ID = ID;
        this.parentID = parentID;
        this.name = name;
        this.displayName = displayName;
    }

    /**
     * Creates new PRegion and inserts it into DB and adds to cache.
     * @param instance of this region
     * @param parentID of this region
     * @param name of this region
     * @param displayName of this region
     */
    public PRegion(Instance instance, Long parentID, String name, String displayName)
            throws PalioException {
        PalioConnectable pc = instance.getPalioConnector();
        // The ID is taken from the connector. The database row is created before the region is
        // cached, so a failing insert leaves the cache unchanged.
        this.ID = pc.getFreeRegionID();
        this.parentID = parentID;
        this.name = name;
        this.displayName = displayName;
        // The connector takes name, displayName, parentID, an order different from this
        // constructor's parameters.
        pc.createRegion(ID, name, displayName, parentID);
        instance.addToCache(Instance.REGION,
                this, ID, name);
    }

    // -------------------------------------------------------------- getters --

    public final Long getID() {
        return ID;
    }

    public final Long getParentID() {
        return parentID;
    }

    public final String getName() {
        return name;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public String getIndexedValue() {
        return name;
    }

}
