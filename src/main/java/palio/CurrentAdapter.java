package palio;

import palio.pelements.PObject;

/**
 * Default implementation of the CurrentListener so you may extend this class and
 * implement your own behaviour of the system only with those methods you need
 * to change the default behaviour.
 *
 */
public class CurrentAdapter implements CurrentListener {
    public void willExecuteObject(PObject object) {
    }

    public void executionStarted() {
    }

    public void executionFinished() {
    }
}
