/*
 * Callbacks a Current fires when execution starts, when it finishes, and before each object runs.
 */
package palio;

import palio.pelements.PObject;

public interface CurrentListener {

    void willExecuteObject(PObject object);

    void executionStarted();

    void executionFinished();
}
