package palio.api;

import java.util.Set;

/**
 * Exported version of {@link palio.PalioServer}
 *
 */
public interface IServer {
    Set<String> getInstanceNames();

    IInstance getInstance(String instanceName);


}
