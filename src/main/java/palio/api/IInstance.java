/*
 * The operations exposed on an instance to API callers: reaching the server, looking up modules by
 * name, and the instance's element tree.
 */
package palio.api;

import java.util.Set;

import palio.PalioException;
import palio.api.elements.IInstanceTree;
import palio.modules.core.Module;

/**
 * Exported version of {@link palio.Instance}
 *
 */
public interface IInstance {
    IServer getServer();

    Set<String> getModuleNames();

    Module getModule(String moduleName) throws PalioException;

    IInstanceTree getTree();
}
