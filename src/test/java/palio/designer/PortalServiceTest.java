package palio.designer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.xml.ws.soap.SOAPFaultException;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.test.ServerTestSupport;

import pl.com.torn.evvotix.portal.PalioMedia;
import pl.com.torn.evvotix.portal.PalioObject;
import pl.com.torn.evvotix.portal.PalioPage;
import pl.com.torn.evvotix.portal.PortalService;
import pl.com.torn.evvotix.portal.PortalStructureData;
import pl.com.torn.evvotix.portal.PortalStructureDeltaData;
import pl.com.torn.evvotix.util.soap.MTOMUtils;

/** /designer/portal: structure, contents and transactions of the portal, as the designer edits it. */
public class PortalServiceTest {

	private static PortalService portal;

	@BeforeClass
	public static void start() throws Exception {
		portal = DesignerClient.service(PortalService.class, "portal", DesignerClient.LOGIN, DesignerClient.start());
	}

	@Test
	public void transactionsWritePagesThatHtmlRunServes() throws Exception {
		long version = MTOMUtils.extract(portal.getStructure(-1), PortalStructureData.class).getVersion();
		long objectId = portal.getSequence("objects"), pageId = portal.getSequence("pages"), mediaId = portal.getSequence("media");
		PortalStructureDeltaData delta = new PortalStructureDeltaData();
		delta.getObjects().put(objectId, object(objectId, "made=$text.toUpper(\"ws\")"));
		delta.getPages().put(pageId, new PalioPage(pageId, null, "ws_page", "ws page", objectId, null, null, false, false, false, false, false, null, null));
		delta.getMedia().put(mediaId, new PalioMedia(mediaId, null, "ws_media", "ws media", null, null, "a.bin", null, 3L, false, new byte[] {1, 2, 3}));
		assertEquals(version + 1, portal.performTransaction(MTOMUtils.wrap(delta, PortalStructureDeltaData.class, null)));
		assertEquals(Long.toString(version + 1), ServerTestSupport.query("select VALUE from P_CONFIG where NAME = 'PORTAL_VERSION'"));
		assertEquals("made=WS", ServerTestSupport.get(ServerTestSupport.pageUrl(pageId, null)).body.trim());
		assertEquals("made=$text.toUpper(\"ws\")", portal.readObjectContent(objectId));
		assertArrayEquals(new byte[] {1, 2, 3}, portal.readMediaContent(mediaId));

		// since the old version: the delta; since an unknown one: everything
		PortalStructureData since = MTOMUtils.extract(portal.getStructure(version), PortalStructureData.class);
		assertTrue(since instanceof PortalStructureDeltaData && since.getPages().containsKey(pageId) && since.getVersion() == version + 1);
		PortalStructureData full = MTOMUtils.extract(portal.getStructure(-1), PortalStructureData.class);
		assertTrue(full.getPages().containsKey(pageId) && full.getObjects().containsKey(objectId) && !(full instanceof PortalStructureDeltaData));

		delta = new PortalStructureDeltaData();
		delta.getObjects().put(objectId, object(objectId, "changed"));
		since = MTOMUtils.extract(portal.performTransactionAndGetStructure(MTOMUtils.wrap(delta, PortalStructureDeltaData.class, null), version + 1),
				PortalStructureData.class);
		assertTrue(since.getVersion() == version + 2 && since.getObjects().containsKey(objectId) && since.getPages().isEmpty());
		assertEquals("changed", ServerTestSupport.get(ServerTestSupport.pageUrl(pageId, null)).body.trim());
	}

	@Test
	public void wrongPasswordOrElementTypeIsRefused() throws Exception {
		PortalService intruder = DesignerClient.service(PortalService.class, "portal", DesignerClient.LOGIN, "wrong");
		try {
			intruder.getSequence("objects");
			fail();
		} catch (SOAPFaultException expected) {
		}
		try {
			portal.getSequence("users");
			fail();
		} catch (SOAPFaultException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("users"));
		}
	}

	private static PalioObject object(long id, String source) {
		return new PalioObject(id, null, "ws_body", "ws body", null, false, 1L, source, null, null, null);
	}
}
