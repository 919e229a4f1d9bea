// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal.versionControl;

import java.util.Set;

import javax.jws.WebService;

import pl.com.torn.evvotix.PalioServerException;
import pl.com.torn.evvotix.util.soap.MTOMWrapper;

/**
 * Who edits what (palio.designer.portal.versionControl.VersionControlServiceImpl).
 */
@WebService(targetNamespace = "http://evvotix.torn.com.pl", name = "VersionControlService")
public interface VersionControlService {

	/** Declares the objects the user edits now; the user's other objects are released. */
	void markObjectsAsEdited(Set<Long> ids);

	/** @return the {@link VersionControlState} */
	MTOMWrapper getEditionState() throws PalioServerException;
}
