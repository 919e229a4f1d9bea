/*
 * Reports that a user lacks the privileges an operation requires, optionally within a region. The
 * privilege collection is stored as passed in.
 */
package palio.security;

import java.util.Collection;

public class InsufficientPrivilegesException extends PalioSecurityException {
    private static final long serialVersionUID = -5590563232776601675L;
	
    private final Long userId;
    private final Long regionId;
    private final Collection<String> requiredPrivileges;
    
    public InsufficientPrivilegesException(Long userId, Collection<String> requiredPrivileges, Long regionId) {
        this.userId = userId;
        this.requiredPrivileges = requiredPrivileges;
        this.regionId = regionId;
    }
    
    /**
     * Without a region, the region id is null, so getRegionId returns null for exceptions built
     * this way.
     */
    public InsufficientPrivilegesException(Long userId, Collection<String> requiredPrivileges) {
    	this(userId, requiredPrivileges, null);
    }
    
    public Long getUserId() {
        return userId;
    }
    
    public Long getRegionId() {
        return regionId;
    }
    
    public Collection<String> getRequiredPrivileges() {
        return requiredPrivileges;
    }
}
