/*
 * Checks privileges of the logged-in user through the Palio user module. It also resolves
 * privilege ids from definition nodes by their id or name attribute.
 */
package palio.modules.hetman;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

import palio.Instance;
import palio.PalioException;
import palio.modules.User;
import palio.modules.hetman.exceptions.HetmanException;
import palio.resources.PResources;

public class SecurityManager {

    private static final String XPATH_ID = "@id";
    private static final String XPATH_NAME = "@name";

    private User userModule;

    public SecurityManager(Instance instance) throws PalioException {
        this.userModule = (User)instance.getModule("user");
    }

    /**
     * Null privs means no restriction. Otherwise, holding any one of the listed privileges is
     * enough.
     */
    public boolean hasPriv(Object[] privs) {
        return privs==null ? true : getUserModule().hasOneOfPrivsID(privs).booleanValue();
    }

    public Long getLoggedUserId() {
        return getUserModule().userID();
    }

    /**
     * A non-empty id attribute wins. It is parsed as a Long, which fails on non-numeric text,
     * passed to getPriv, and then returned. Otherwise the name attribute is resolved through
     * getPriv.
     */
    Long getPrivId(Node privNode) throws XPathExpressionException, HetmanException, PalioException {
        String id = ConfigUtils.getXPath().evaluate(XPATH_ID, privNode);
        if(id!=null && !id.equals("")) {
            Long parsedId = Long.parseLong(id);
            getUserModule().getPriv(parsedId);
            return parsedId;
        }
        String name = ConfigUtils.getXPath().evaluate(XPATH_NAME, privNode);
        if(name!=null) {
            return getUserModule().getPriv(name);
        }
        throw new HetmanException(PResources.get("Module.Hetman.Error.InvalidPrivsDefinition"));
    }

    User getUserModule() {
        return userModule;
    }
}
