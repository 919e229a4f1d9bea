/*
 * Registers the commons service agent for a provider under the service name "palio.commons".
 */
package palio.services;

import torn.omea.net.GenericServer;

public class CommonsServices {
    
    public static void install_commons(GenericServer server, final AbstractServiceProvider provider) {
        server.setServiceProvider("palio.commons", new PalioCommonsServiceAgent(provider));
    }
}
