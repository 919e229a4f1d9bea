/*
 * Base for users tied to a named instance: it adds the instance name to DefaultUser's equality,
 * hashing and text form, which prints as name@instance.
 */
package palio.services.users;

import torn.omea.net.DefaultUser;

public abstract class PalioUser extends DefaultUser {

    static final long serialVersionUID = 818116888083375103L;

    protected final String instance;

    public PalioUser(String name, String instance) {
        super(name);
        this.instance = instance;
    }

    @Override
    public boolean equals(Object obj) {
        // Both equals and hashCode call methods on instance, so it must be non-null for these to
        // work.
        return super.equals(obj) && (obj instanceof PalioUser)
                && instance.equals(((PalioUser) obj).instance);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + instance.hashCode();
    }

    public String getInstanceName() {
        return instance;
    }

    @Override
    public String toString() {
        return super.toString() + '@' + getInstanceName();
    }
}
