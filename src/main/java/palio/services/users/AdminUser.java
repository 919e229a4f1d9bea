/*
 * Marks a PalioUser as an administrator, adding an "admin" prefix to its text form and a stricter
 * type check to equality.
 */
package palio.services.users;

public class AdminUser extends PalioUser {

    private static final long serialVersionUID = -7842940619780863102L;

    public AdminUser(String name, String instance) {
        super(name, instance);
    }

    @Override
    public String toString() {
        return "admin " + super.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Besides the parent checks, the other object must also be an AdminUser, so it never
        // equals a DesignerUser with the same login and instance.
        return super.equals(obj) && obj instanceof AdminUser;
    }
}
