package palio.pelements;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import palio.Instance;
import palio.Logger;
import palio.PalioException;

/**
 * Roles and privileges of a user or a session.
 * <p>
 * Roles are kept as role ID -> (region ID -> expire date); a null expire date never expires
 * and a null region ID means the role is given without a region, so it holds in every region.
 * Privileges are built from the privileges of the roles (see {@link PRole}) when they are
 * first needed after a change of roles (<tt>privsMustBuild</tt>).
 * <p>
 * A region ID of null in the checks means "in any region".
 * Role hierarchy: a parent role has all privileges of its child roles, so a user having the parent
 * role has the child role too (see {@link Instance#getRoleHierarchy(Long)}).
 * Region hierarchy: a role given in a region holds in all its subregions.
 */
public abstract class Authorization implements Serializable {

    // ------------------------------------------------------- static fields --

    private static final long serialVersionUID = -3317250342911562074L;

    // -------------------------------------------------------------- fields --

    /**
     * Instance this element belongs to, not serialized (set again by setInstance).
     */
    protected transient Instance instance;

    /**
     * Role ID -> (region ID -> expire date).
     */
    protected final Map<Long, Map<Long, Date>> rolesRegions = new HashMap<Long, Map<Long, Date>>();

    /**
     * Set when roles change, privileges are built again on the next check.
     */
    protected transient volatile boolean privsMustBuild = true;

    /**
     * Privilege ID -> (region ID -> expire date), built from rolesRegions.
     */
    private transient Map<Long, Map<Long, Date>> privsRegions;

    // ------------------------------------------------------------ roles --

    /**
     * Gives the role in the region locally (not stored).
     * @param roleID role ID
     * @param regionID region ID or null
     * @param expireDate date the role expires or null
     */
    public void putRole(Long roleID, Long regionID, Date expireDate) {
        synchronized (rolesRegions) {
            Map<Long, Date> regions = rolesRegions.get(roleID);
            if (regions == null) {
                regions = new HashMap<Long, Date>();
                rolesRegions.put(roleID, regions);
            }
            regions.put(regionID, expireDate);
            privsMustBuild = true;
        }
    }

    /**
     * Adds all roles of the user.
     */
    protected void authorize(PUser user) {
        synchronized (user.rolesRegions) {
            for (Map.Entry<Long, Map<Long, Date>> role : user.rolesRegions.entrySet())
                for (Map.Entry<Long, Date> region : role.getValue().entrySet())
                    putRole(role.getKey(), region.getKey(), region.getValue());
        }
    }

    /**
     * Removes all roles (and so all privileges).
     */
    public void clearAll() {
        synchronized (rolesRegions) {
            rolesRegions.clear();
            privsMustBuild = true;
        }
    }

    /**
     * Returns the regions (with expire dates) of the role, or null if there is no such role.
     */
    public Map<Long, Date> getRoleRegions(Long roleID) {
        synchronized (rolesRegions) {
            Map<Long, Date> regions = rolesRegions.get(roleID);
            return regions != null ? new HashMap<Long, Date>(regions) : null;
        }
    }

    public Map<Long, Date> getRoleRegions(String roleName) throws PalioException {
        return getRoleRegions(instance.getRole(roleName).getID());
    }

    public boolean hasRole(Long roleID, Long regionID) {
        synchronized (rolesRegions) {
            return holds(rolesRegions.get(roleID), regionID);
        }
    }

    public boolean hasRole(String roleName, Long regionID) throws PalioException {
        return hasRole(instance.getRole(roleName).getID(), regionID);
    }

    public boolean hasRole(Long roleID, String regionName) throws PalioException {
        return hasRole(roleID, instance.getRegion(regionName).getID());
    }

    public boolean hasRole(String roleName, String regionName) throws PalioException {
        return hasRole(instance.getRole(roleName).getID(), instance.getRegion(regionName).getID());
    }

    /**
     * Checks the role in the region, optionally through the roles hierarchy (a parent role is enough)
     * and the regions hierarchy (the role in a parent region is enough).
     */
    public boolean hasRole(Long roleID, Long regionID, boolean checkRolesHierarchy, boolean checkRegionsHierarchy)
            throws PalioException {
        final Collection<Long> roles = checkRolesHierarchy ?
                instance.getRoleHierarchy(roleID) : Collections.singletonList(roleID);
        for (Long region : getRegions(regionID, checkRegionsHierarchy))
            synchronized (rolesRegions) {
                for (Long role : roles)
                    if (holds(rolesRegions.get(role), region))
                        return true;
            }
        return false;
    }

    public boolean hasOneOfRolesID(Object[] rolesIDs, Long regionID) {
        for (Object roleID : rolesIDs)
            if (roleID != null && hasRole(toLong(roleID), regionID))
                return true;
        return false;
    }

    public boolean hasOneOfRolesID(Object[] rolesIDs, String regionName) throws PalioException {
        return hasOneOfRolesID(rolesIDs, instance.getRegion(regionName).getID());
    }

    public boolean hasOneOfRolesNames(Object[] rolesNames, Long regionID) throws PalioException {
        for (Object roleName : rolesNames)
            if (roleName != null && hasRole(roleName.toString(), regionID))
                return true;
        return false;
    }

    public boolean hasOneOfRolesNames(Object[] rolesNames, String regionName) throws PalioException {
        return hasOneOfRolesNames(rolesNames, instance.getRegion(regionName).getID());
    }

    /**
     * Returns IDs of all roles that have not expired.
     */
    public Set<Long> getAllRoles() {
        final Set<Long> result = new TreeSet<Long>();
        synchronized (rolesRegions) {
            for (Map.Entry<Long, Map<Long, Date>> role : rolesRegions.entrySet())
                if (holds(role.getValue(), null))
                    result.add(role.getKey());
        }
        return result;
    }

    /**
     * Returns names of all roles that have not expired.
     */
    public List<String> getAllRolesNames() throws PalioException {
        final List<String> result = new LinkedList<String>();
        for (Long roleID : getAllRoles())
            result.add(instance.getRole(roleID).getName());
        return result;
    }

    // ------------------------------------------------------------ privileges --

    /**
     * Returns the regions (with expire dates) of the privilege, or null if no role gives it.
     */
    public Map<Long, Date> getPrivRegions(Long privID) {
        synchronized (rolesRegions) {
            Map<Long, Date> regions = getPrivsRegions().get(privID);
            return regions != null ? new HashMap<Long, Date>(regions) : null;
        }
    }

    public Map<Long, Date> getPrivRegions(String privName) throws PalioException {
        return getPrivRegions(instance.getPriv(privName).getID());
    }

    /**
     * Checks the privilege in any region.
     */
    public boolean hasPriv(Long privID) {
        return hasPriv(privID, (Long) null);
    }

    public boolean hasPriv(Long privID, Long regionID) {
        synchronized (rolesRegions) {
            return holds(getPrivsRegions().get(privID), regionID);
        }
    }

    public boolean hasPriv(String privName, Long regionID) throws PalioException {
        return hasPriv(instance.getPriv(privName).getID(), regionID);
    }

    public boolean hasPriv(Long privID, String regionName) throws PalioException {
        return hasPriv(privID, instance.getRegion(regionName).getID());
    }

    public boolean hasPriv(String privName, String regionName) throws PalioException {
        return hasPriv(instance.getPriv(privName).getID(), instance.getRegion(regionName).getID());
    }

    /**
     * Checks the privilege in the region, optionally through the roles hierarchy (a role whose child role
     * has the privilege is enough) and the regions hierarchy (the privilege in a parent region is enough).
     */
    public boolean hasPriv(Long privID, Long regionID, boolean checkRolesHierarchy, boolean checkRegionsHierarchy)
            throws PalioException {
        final List<Long> regions = getRegions(regionID, checkRegionsHierarchy);
        if (!checkRolesHierarchy) {
            for (Long region : regions)
                if (hasPriv(privID, region))
                    return true;
            return false;
        }
        final List<Long> roles = instance.getPrivRolesHierarchy(privID);
        for (Long region : regions)
            synchronized (rolesRegions) {
                for (Long role : roles)
                    if (holds(rolesRegions.get(role), region))
                        return true;
            }
        return false;
    }

    public boolean hasOneOfPrivsID(Object[] privsIDs, Long regionID) {
        for (Object privID : privsIDs)
            if (privID != null && hasPriv(toLong(privID), regionID))
                return true;
        return false;
    }

    public boolean hasOneOfPrivsID(Object[] privsIDs, String regionName) throws PalioException {
        return hasOneOfPrivsID(privsIDs, instance.getRegion(regionName).getID());
    }

    public boolean hasOneOfPrivsNames(Object[] privsNames, Long regionID) throws PalioException {
        for (Object privName : privsNames)
            if (privName != null && hasPriv(privName.toString(), regionID))
                return true;
        return false;
    }

    public boolean hasOneOfPrivsNames(Object[] privsNames, String regionName) throws PalioException {
        return hasOneOfPrivsNames(privsNames, instance.getRegion(regionName).getID());
    }

    /**
     * Returns IDs of all privileges that have not expired.
     */
    public Set<Long> getAllPrivs() {
        final Set<Long> result = new TreeSet<Long>();
        synchronized (rolesRegions) {
            for (Map.Entry<Long, Map<Long, Date>> priv : getPrivsRegions().entrySet())
                if (holds(priv.getValue(), null))
                    result.add(priv.getKey());
        }
        return result;
    }

    /**
     * Returns codes of all privileges that have not expired.
     */
    public List<String> getAllPrivsNames() throws PalioException {
        final List<String> result = new ArrayList<String>();
        for (Long privID : getAllPrivs())
            result.add(instance.getPriv(privID).getCode());
        return result;
    }

    // ------------------------------------------------------------- methods --

    /**
     * Sets the instance again after the element was deserialized (cache, remote connector).
     */
    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    // ------------------------------------------------------------- private --

    /**
     * Builds privileges from the roles if roles changed; called holding the lock on rolesRegions.
     */
    private Map<Long, Map<Long, Date>> getPrivsRegions() {
        if (privsMustBuild || privsRegions == null) {
            privsMustBuild = false;
            final Map<Long, Map<Long, Date>> privs = new HashMap<Long, Map<Long, Date>>();
            for (Map.Entry<Long, Map<Long, Date>> role : rolesRegions.entrySet()) {
                final PRole prole;
                try {
                    prole = instance.getRole(role.getKey());
                } catch (PalioException ex) {
                    Logger.error(instance, "Cannot read role: " + role.getKey() + ", " + this, ex);
                    continue;
                }
                for (Iterator iter = prole.getPrivsIterator(); iter.hasNext();) {
                    final Long privID = (Long) iter.next();
                    Map<Long, Date> regions = privs.get(privID);
                    if (regions == null) {
                        regions = new HashMap<Long, Date>();
                        privs.put(privID, regions);
                    }
                    for (Map.Entry<Long, Date> region : role.getValue().entrySet()) {
                        // the privilege lasts as long as the longest lasting role giving it
                        final Date expire = region.getValue();
                        if (!regions.containsKey(region.getKey())) {
                            regions.put(region.getKey(), expire);
                        } else {
                            final Date known = regions.get(region.getKey());
                            if (known != null && (expire == null || expire.after(known)))
                                regions.put(region.getKey(), expire);
                        }
                    }
                }
            }
            privsRegions = privs;
        }
        return privsRegions;
    }

    /**
     * Tells if the regions (region ID -> expire date) hold in the region: in the region itself or without
     * a region; a null region means any region. Expired entries do not hold.
     */
    private static boolean holds(Map<Long, Date> regions, Long regionID) {
        if (regions == null)
            return false;
        final long now = System.currentTimeMillis();
        if (regionID == null) {
            for (Date expire : regions.values())
                if (notExpired(expire, now))
                    return true;
            return false;
        }
        return (regions.containsKey(regionID) && notExpired(regions.get(regionID), now)) ||
                (regions.containsKey(null) && notExpired(regions.get(null), now));
    }

    private static boolean notExpired(Date expire, long now) {
        return expire == null || expire.getTime() > now;
    }

    /**
     * Returns the region and, if asked, all its parent regions.
     */
    private List<Long> getRegions(Long regionID, boolean withParents) throws PalioException {
        final List<Long> regions = new ArrayList<Long>();
        regions.add(regionID);
        if (withParents && regionID != null) {
            final Set<Long> visited = new HashSet<Long>();
            visited.add(regionID);
            for (Long parent = instance.getRegion(regionID).getParentID();
                 parent != null && visited.add(parent); parent = instance.getRegion(parent).getParentID())
                regions.add(parent);
        }
        return regions;
    }

    private static Long toLong(Object value) {
        return value instanceof Long ? (Long) value :
                value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        privsMustBuild = true;
    }
}
