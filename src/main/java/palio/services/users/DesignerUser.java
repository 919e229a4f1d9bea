/*
 * Represents a designer account tied to an instance, with a numeric id, a display name and a fixed
 * set of role strings. The constructor copies the roles once, and after that the set is read only
 * through hasRole, hasAnyRole and an unmodifiable view returned by getRoles.
 */
package palio.services.users;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class DesignerUser extends PalioUser {

    final static long serialVersionUID = -6297785230983951812L;
    private final Long id;
    private final String name;
    /**
     * Sorted copy of the constructor's array, so duplicate roles collapse into one entry.
     */
    private final Set<String> roles;
    private final Set<String> readonlyRoles;

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && (obj instanceof DesignerUser);
    }

    /**
     * @return if this user has given role. It can be one of DesignerRoles
     */
    public boolean hasRole(String role) {
        return roles.contains(role);
    }

    /**
     * Returns on the first requested role that is held, and an empty argument list gives false.
     */
    public boolean hasAnyRole(String... roles) {
        for (String role : roles) {
            if (this.roles.contains(role)) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getRoles() {
        return readonlyRoles;
    }

    public Long getId() {
        return id;
    }

    public DesignerUser(Long id, String login, String instance, String name,
            String[] roles) {
        super(login, instance);
        this.id = id;
        this.name = name;
        // A null roles array leaves both sets empty, so every role check then returns false.
        if (roles != null) {
            this.roles = new TreeSet<String>(Arrays.asList(roles));
            this.readonlyRoles = Collections.unmodifiableSet(this.roles);
        } else {
            this.roles = Collections.emptySet();
            this.readonlyRoles = Collections.emptySet();
        }
    }

    @Override
    public String toString() {
        return "designer " + super.toString();
    }

}
