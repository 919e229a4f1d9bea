/*
 * Identifies a user by instance and session id rather than by a login name, and carries the
 * session key alongside. Equality and hashing use only the instance and the id and ignore the key,
 * so two objects for the same session with different keys count as equal.
 */
package palio.services.users;

import java.io.Serializable;

import torn.omea.net.User;
import torn.omea.utils.JavaUtils;

public class SessionUser implements User, Serializable {

    private static final long serialVersionUID = -5656459756532662972L;

    private final String instance;
    private final Long sessionId;
    private final String sessionKey;

    public SessionUser(String instance, Long id, String key) {
        this.instance = instance;
        this.sessionId = id;
        this.sessionKey = key;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SessionUser
                && instance.equals(((SessionUser) obj).instance)
                && JavaUtils
                        .eq(sessionId, ((SessionUser) obj).sessionId);
    }

    @Override
    public int hashCode() {
        // Adds the id's low 32 bits to the instance hash, for example id 5 on instance "a" gives
        // 97 + 5 = 102.
        return instance.hashCode()
                + (sessionId != null ? sessionId.intValue() : 0);
    }

    public Long getSessionId() {
        return sessionId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getInstanceName() {
        return instance;
    }

    @Override
    public String toString() {
        // A null session id prints as anonymous, so instance main gives anonymous@main, while id 7
        // gives 7@main.
        return (sessionId != null ? sessionId + "@" : "anonymous@")
                + getInstanceName();
    }
}
