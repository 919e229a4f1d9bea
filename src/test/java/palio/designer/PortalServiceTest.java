/*
 * Calls the designer's portal web service as a client and checks its effects through html.run and
 * SQL. start logs in through DesignerClient and seeds a page and media row 7001 before the service
 * first reads the structure. Changes are sent as PortalStructureDeltaData wrapped by MTOMUtils,
 * and each accepted transaction raises the portal version by one. getStructure with an older
 * version returns only the delta since that version. The static proxy and pageId are shared, and
 * each test reads the current version afresh with getStructure(-1) instead of assuming what other
 * tests left.
 */
package palio.designer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.xml.ws.soap.SOAPFaultException;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.test.ServerTestSupport;

import pl.com.torn.evvotix.portal.PalioFolder;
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

	/**
	 * Id of the seeded page, whose body object is pageId - 1.
	 */
	private static long pageId;

	@BeforeClass
	public static void start() throws Exception {
		portal = DesignerClient.service(PortalService.class, "portal", DesignerClient.LOGIN, DesignerClient.start());
		// before the service first reads the structure
		pageId = ServerTestSupport.addPage("ws_kept", 201, "kept", false);
		// The insert goes through the query helper, with returning ID giving it a row to read, and
		// these bytes are what readMediaContent must give back.
		ServerTestSupport.query("insert into P_MEDIA (ID, CODE, NAME, CONTENT) values (7001, 'ws_media', 'ws media', ?) returning ID", new byte[] {1, 2, 3});
	}

	@Test
	public void structureContentsAndDeletingTransactions() throws Exception {
		// -1 asks for the full structure instead of a delta.
		PortalStructureData full = MTOMUtils.extract(portal.getStructure(-1), PortalStructureData.class);
		assertTrue(full.getPages().containsKey(pageId) && full.getObjects().containsKey(pageId - 1) && full.getMedia().containsKey(7001L));
		assertEquals("kept", portal.readObjectContent(pageId - 1));
		assertArrayEquals(new byte[] {1, 2, 3}, portal.readMediaContent(7001));
		long sequence = portal.getSequence("pages");
		// getSequence hands out a new value on each call, so two calls in a row differ by one.
		assertEquals(sequence + 1, portal.getSequence("pages"));

		// deleting the page: a new version, html.run no longer serves it, the change is the delta since the old version
		assertEquals(200, ServerTestSupport.get(ServerTestSupport.pageUrl(pageId, null)).status);
		long version = full.getVersion();
		PortalStructureDeltaData delta = new PortalStructureDeltaData();
		delta.getDeletedPages().add(pageId);
		// performTransaction returns the new portal version.
		assertEquals(version + 1, portal.performTransaction(MTOMUtils.wrap(delta, PortalStructureDeltaData.class, null)));
		// The version is also stored as text in P_CONFIG.
		assertEquals(Long.toString(version + 1), ServerTestSupport.query("select VALUE from P_CONFIG where NAME = 'PORTAL_VERSION'"));
		assertEquals(404, ServerTestSupport.get(ServerTestSupport.pageUrl(pageId, null)).status);
		// Asked with the old version, getStructure returns a PortalStructureDeltaData that holds
		// the deletion.
		PortalStructureData since = MTOMUtils.extract(portal.getStructure(version), PortalStructureData.class);
		assertTrue(since.getVersion() == version + 1 && ((PortalStructureDeltaData) since).getDeletedPages().contains(pageId));

		delta = new PortalStructureDeltaData();
		delta.getDeletedObjects().add(pageId - 1);
		// performTransactionAndGetStructure commits and returns the delta since version + 1 in one
		// call, so it carries just this second change.
		since = MTOMUtils.extract(portal.performTransactionAndGetStructure(MTOMUtils.wrap(delta, PortalStructureDeltaData.class, null), version + 1),
				PortalStructureData.class);
		assertTrue(since.getVersion() == version + 2 && ((PortalStructureDeltaData) since).getDeletedObjects().contains(pageId - 1));
		// A null result means the query found no row, so the object was removed from the database.
		assertEquals(null, ServerTestSupport.query("select ID from P_OBJECTS where ID = ?", pageId - 1));
	}

	@Test
	public void transactionsWritePagesThatHtmlRunServes() throws Exception {
		long version = MTOMUtils.extract(portal.getStructure(-1), PortalStructureData.class).getVersion();
		// Ids for the new elements come from the service's sequences, so they cannot clash with
		// rows made elsewhere.
		long objectId = portal.getSequence("objects"), pageId = portal.getSequence("pages");
		PortalStructureDeltaData delta = new PortalStructureDeltaData();
		delta.getObjects().put(objectId, object(objectId, "made=$text.toUpper(\"ws\")"));
		// The page names the new object as its body, and the remaining arguments are null or
		// false.
		delta.getPages().put(pageId, new PalioPage(pageId, null, "ws_page", "ws page", objectId, null, null, false, false, false, false, false, null, null));
		assertEquals(version + 1, portal.performTransaction(MTOMUtils.wrap(delta, PortalStructureDeltaData.class, null)));
		assertEquals("made=WS", ServerTestSupport.get(ServerTestSupport.pageUrl(pageId, null)).body.trim());

		delta = new PortalStructureDeltaData();
		delta.getObjects().put(objectId, object(objectId, "changed"));
		PortalStructureData since = MTOMUtils.extract(portal.performTransactionAndGetStructure(
				MTOMUtils.wrap(delta, PortalStructureDeltaData.class, null), version + 1), PortalStructureData.class);
		// The delta since version + 1 holds the changed object and no pages, because the page was
		// left untouched.
		assertTrue(since.getVersion() == version + 2 && since.getObjects().containsKey(objectId) && since.getPages().isEmpty());
		assertEquals("changed", ServerTestSupport.get(ServerTestSupport.pageUrl(pageId, null)).body.trim());
	}

	@Test
	public void newFolderWithNewSubfolderInOneTransaction() throws Exception {
		long version = MTOMUtils.extract(portal.getStructure(-1), PortalStructureData.class).getVersion();
		// Both ids are drawn before the transaction, so the child can name a parent that does not
		// exist yet.
		long parent = portal.getSequence("folders"), child = portal.getSequence("folders");
		PortalStructureDeltaData delta = new PortalStructureDeltaData();
		delta.getFolders().put(parent, new PalioFolder(parent, null, "ws_parent", "ws parent", null));
		delta.getFolders().put(child, new PalioFolder(child, parent, "ws_child", "ws child", null));
		assertEquals(version + 1, portal.performTransaction(MTOMUtils.wrap(delta, PortalStructureDeltaData.class, null)));
		// Folders are stored in P_TREE_TYPES, where the child's PARENT_ID must be the parent's id.
		assertEquals(parent, ((Number) ServerTestSupport.query("select PARENT_ID from P_TREE_TYPES where ID = ?", child)).longValue());
	}

	@Test
	public void transactionsWriteTheNoChecksumFlagOfMedia() throws Exception {
		long mediaId = portal.getSequence("media");
		PortalStructureDeltaData delta = new PortalStructureDeltaData();
		// The media goes in with the flag true and two content bytes, and the flag is stored as Y.
		delta.getMedia().put(mediaId, new PalioMedia(mediaId, null, "ws_nocheck", "ws nocheck", null, null, "n.bin", null, 2L, true, new byte[] {4, 5}));
		portal.performTransaction(MTOMUtils.wrap(delta, PortalStructureDeltaData.class, null));
		assertEquals("Y", ServerTestSupport.query("select NO_CHECKSUM from P_MEDIA where ID = ?", mediaId));
		delta = new PortalStructureDeltaData();
		// The same media with the flag false and null content turns the column back to N.
		delta.getMedia().put(mediaId, new PalioMedia(mediaId, null, "ws_nocheck", "ws nocheck", null, null, "n.bin", null, 2L, false, null));
		portal.performTransaction(MTOMUtils.wrap(delta, PortalStructureDeltaData.class, null));
		assertEquals("N", ServerTestSupport.query("select NO_CHECKSUM from P_MEDIA where ID = ?", mediaId));
	}

	@Test
	public void wrongPasswordOrElementTypeIsRefused() throws Exception {
		// A client with the right login but a wrong password must get a SOAP fault on any call.
		PortalService intruder = DesignerClient.service(PortalService.class, "portal", DesignerClient.LOGIN, "wrong");
		try {
			intruder.getSequence("objects");
			fail();
		} catch (SOAPFaultException expected) {
		}
		try {
			// users is not a type getSequence accepts, and the fault message names it.
			portal.getSequence("users");
			fail();
		} catch (SOAPFaultException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("users"));
		}
	}

	/**
	 * Builds a type-1 object with the given id and source, keeping every other field fixed.
	 */
	private static PalioObject object(long id, String source) {
		return new PalioObject(id, null, "ws_body", "ws body", null, false, 1L, source, null, null, null);
	}
}
