/*
 * Marks an object as edited through the version control service and reads the edition state back.
 * The state's objects and editors are read by reflection because they have no getters.
 */
package palio.designer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

import pl.com.torn.evvotix.portal.versionControl.ObjectEditionState;
import pl.com.torn.evvotix.portal.versionControl.VersionControlService;
import pl.com.torn.evvotix.portal.versionControl.VersionControlState;
import pl.com.torn.evvotix.util.soap.MTOMUtils;

/** /designer/versionControl: who edits which objects. */
public class VersionControlServiceTest {

	@Test
	public void markObjectsAsEditedAndGetEditionState() throws Exception {
		VersionControlService versions = DesignerClient.service(VersionControlService.class, "versionControl", DesignerClient.LOGIN, DesignerClient.start());
		versions.markObjectsAsEdited(Collections.singleton(4242L));
		Map<Long, ObjectEditionState> objects = DesignerClient.field(MTOMUtils.extract(versions.getEditionState(), VersionControlState.class), "objects");
		// The editors map of object 4242 is keyed by login, so the designer's login must be
		// present.
		assertTrue(((Map<String, Date>) DesignerClient.field(objects.get(4242L), "editors")).containsKey(DesignerClient.LOGIN));

		// Marking an empty set replaces the user's earlier marks, so 4242 drops out of the state
		// entirely.
		versions.markObjectsAsEdited(Collections.<Long>emptySet());
		objects = DesignerClient.field(MTOMUtils.extract(versions.getEditionState(), VersionControlState.class), "objects");
		assertFalse(objects.containsKey(4242L));
	}
}
