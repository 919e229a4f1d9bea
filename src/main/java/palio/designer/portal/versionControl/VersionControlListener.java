package palio.designer.portal.versionControl;

import pl.com.torn.evvotix.portal.versionControl.VersionControlState;

/**
 * The listener interface for receiving versionControl events.
 * The class that is interested in processing a versionControl
 * event implements this interface, and the object created
 * with that class is registered with a component using the
 * component's <code>addVersionControlListener</code> method. When
 * the versionControl event occurs, that object's appropriate
 * method is invoked.
 */
public interface VersionControlListener {
	void editionStateChanged(VersionControlState event);
}
