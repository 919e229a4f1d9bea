/*
 * Exposes Hibernate sessions by looking up a named connector on the module's instance, checking
 * that it is a HibernateConnector and handing session retrieval to it.
 */
package palio.modules;

import java.util.Properties;

import evvotix.modules.PalioParam;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.Connector;
import palio.connectors.hibernate.HibernateConnector;
import palio.modules.core.Module;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

public class Hibernate extends Module {

    static {
        // Registration runs once, when the class is loaded, under the module name "hibernate".
        ModuleManager.registerModule("hibernate", Hibernate.class, 2);
    }

    public Hibernate(Instance i, Properties params) {
        super(i, params);
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    public org.hibernate.Session getCurrentSession(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName) throws PalioException {
        // Both session methods go through getConnector, so a missing or wrongly typed connector
        // fails with PalioException before any session is requested.
        return getConnector(connectorName).getCurrentSession();
    }

    public org.hibernate.Session getNewSession(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName) throws PalioException {
        return getConnector(connectorName).getNewSession();
    }

    private HibernateConnector getConnector(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName) throws PalioException {
        Connector c = instance.getConnector(connectorName);
        // A name the instance does not know yields null here, which is reported with the name
        // instead of failing later.
        if (c == null) {
            throw new PalioException("No connector defined with name: " + connectorName);
        }
        // Checking the type before the cast turns a mismatched connector into a PalioException
        // rather than a ClassCastException.
        if (!(c instanceof HibernateConnector)) {
            throw new PalioException("Invalid connector type for name " + connectorName + ". " + HibernateConnector.class.getName() + " is required.");
        }
        return (HibernateConnector)c;
    }

}
