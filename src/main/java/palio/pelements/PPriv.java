package palio.pelements;

import java.io.Serializable;

import palio.Instance;
import palio.PalioException;
import palio.connectors.PalioConnectable;

/**
 * A privilege record held in the instance cache. Its index value is the code, not the name.
 */
public final class PPriv implements Serializable, PIndexedElement {

    // ------------------------------------------------------- static fields --

    private static final long serialVersionUID = 9123193167925689273L;

    // -------------------------------------------------------------- fields --

    private final Long ID;
    private final Long typeID;
    private String name;
    private String code;
    private String description;

    // -------------------------------------------------------- constructor --

    /**
     * Creates priv from existing data.
     * @param ID of this priv
     * @param typeID of this priv
     * @param name of this priv
     * @param code of this priv
     * @param description of this priv
     */
    public PPriv(Long ID, Long typeID, String name, String code, String description) {
        this.ID = ID;
        this.typeID = typeID;
        this.name = name;
        this.code = code;
        this.description = description;
    }

    /**
     * Creates new PPriv and inserts it into DB and adds to cache.
     * @param instance of this priv
     * @param typeID of this priv
     * @param name of this priv
     * @param code of this priv
     * @param description of this priv
     */
    public PPriv(Instance instance, Long typeID, String name, String code, String description)
            throws PalioException {
        PalioConnectable pc = instance.getPalioConnector();
        // The ID is taken from the connector before the row exists. The row is inserted before
        // caching, so a failing insert throws and nothing reaches the cache.
        this.ID = pc.getFreePrivID();
        this.typeID = typeID;
        this.name = name;
        this.code = code;
        this.description = description;
        instance.getPalioConnector().createPriv(ID, typeID, name, code, description);
        // The cache entry is keyed by ID and name, while getIndexedValue returns code.
        instance.addToCache(Instance.PRIV,
                this, ID, name);
    }

    // -------------------------------------------------------------- getters --

    public final Long getID() {
        return ID;
    }

    public final Long getTypeID() {
        return typeID;
    }

    public final String getName() {
        return name;
    }

    public final String getCode() {
        return code;
    }

    public final String getDescription() {
        return description;
    }

    public String getIndexedValue() {
        return code;
    }

}
