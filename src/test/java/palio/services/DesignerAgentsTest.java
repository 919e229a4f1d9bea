package palio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;
import palio.services.portal.exporting.PortalExport;
import palio.test.ServerTestSupport;
import palio.util.Passwords;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;

/** The palio.designer-sql and palio.admin-export services through the designer listener (port 15465), as the designer client calls them. */
public class DesignerAgentsTest {

	private static Instance instance;

	@BeforeClass
	public static void start() throws Exception {
		instance = ServerTestSupport.start();
		// 9021 is a full designer and 9022 a read-only one, both with password "pw" masked for
		// this instance and stored as bytes from hex. Existing rows are kept, so repeated starts
		// do not fail.
		for (Object[] user : new Object[][] { { 9021, "agents_anna", "designer" }, { 9022, "agents_reader", "designer-readonly" } }) {
			ServerTestSupport.sql("insert into DS_USERS (ID, LOGIN, FIRST_NAME, LAST_NAME, CREATE_DATE, LOCKED, PASSWORD) values (" + user[0] + ", '" + user[1]
					+ "', 'F', 'L', now(), 'N', decode('" + java.util.HexFormat.of().formatHex(Passwords.maskPassword("pw", instance)) + "', 'hex')) on conflict do nothing",
					"insert into DS_ROLES (ID, DS_USER_ID, SYSTEM_ID) values (" + user[0] + ", " + user[0] + ", '" + user[2] + "') on conflict do nothing");
		}
	}

	/** The designer edits of this class are no pending changes of other tests. */
	@AfterClass
	public static void forgetHistory() throws Exception {
		ServerTestSupport.sql("delete from DS_HISTORY where USER_ID = 9021");
	}

	private static GenericClient client(final String login, final String password) {
		// The designer listener; authorization sends the instance name, login and password.
		return new DefaultClient("127.0.0.1", 15465, 1, new GenericClient.Delegate() {
			public void subscriptionStarted() {
			}

			public void subscriptionFailed(OmeaException e) {
			}

			public void authorization(Call call) throws OmeaException {
				call.say(new Object[] { ServerTestSupport.INSTANCE, login, password });
			}
		}, new DefaultTimeouts());
	}

	private static OmeaServiceClient designerSql(String login) {
		return new OmeaServiceClient(client(login, "pw"), "palio.designer-sql", PalioMetaData.getInstance());
	}

	private static String page(long page) throws Exception {
		return ServerTestSupport.get(ServerTestSupport.pageUrl(page, null)).body;
	}

	@Test
	public void designerClientReadsAndEditsThroughTheListener() throws Exception {
		long page = ServerTestSupport.addPage("agents_remote", 201, "remote old", false);
		assertEquals("remote old", page(page));
		OmeaServiceClient remote = designerSql("agents_anna");
		assertEquals("agents_remote", remote.select(Queries.is(PalioMetaData.pages().getObjectId(page))).next().getAttribute("code"));
		// The page's body object has the page id minus 1; its tag holds the text the page shows.
		OmeaObjectId tag = PalioMetaData.objectTags().getObjectId(page - 1);
		assertEquals("remote old", remote.get(tag).getAttribute("content"));
		// a read-only designer may read but not write
		TransactionContext refused = new TransactionContext(designerSql("agents_reader"));
		refused.getEditable(tag).setAttribute("content", "refused");
		try {
			refused.commit();
			fail("read-only designer wrote");
		} catch (OmeaException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("No write access"));
		}
		TransactionContext transaction = new TransactionContext(remote);
		transaction.getEditable(tag).setAttribute("content", "remote new");
		transaction.commit();
		// The committed edit is served by the page at once.
		assertEquals("remote new", page(page));
		assertEquals("remote new", ServerTestSupport.query("select TAG from P_OBJECTS where ID = ?", page - 1));
	}

	@Test
	public void designerCreationIsInTheHistoryOfTheUser() throws Exception {
		TransactionContext transaction = new TransactionContext(designerSql("agents_anna"));
		OmeaObject object = transaction.newTransitoryObject(Queries.all(PalioMetaData.objects()));
		object.makePermanent();
		object.setAttribute("code", "agents_history");
		object.setReference("object-type", PalioMetaData.objectTypes().getObjectId(201L));
		transaction.commit();
		Object key = ((SimplePool.Id) object.getId()).getKey();
		assertEquals("agents_history", ServerTestSupport.query("select CODE from P_OBJECTS where ID = ?", key));
		// DS_HISTORY keeps the object id as text, so the key is compared as a string; 'C' marks
		// the creation by user 9021.
		assertEquals(9021L, ((Number) ServerTestSupport.query("select USER_ID from DS_HISTORY where OBJECT_POOL = 'objects' and OBJECT_ID = ? and OPERATION_TYPE = 'C'",
				key.toString())).longValue());
	}

	@Test
	public void adminTruncatesAndUploadsThroughTheListener() throws Throwable {
		long page = ServerTestSupport.addPage("agents_admin_export", 201, "kept by the upload", false);
		ServerTestSupport.sql("delete from P_TASKS");
		File zip = File.createTempFile("agents_admin_export", ".zip");
		zip.deleteOnExit();
		// The export is made before truncating, so the upload restores everything, including this
		// page.
		PortalExport.doExport(DesignerServices.getPalioDesignerServer(instance), zip, null, null, false);
		GenericClient root = client("root", "root-pw");
		// Each request is confirmed twice: once in the call's reply and once as a later message,
		// allowed up to 60 s.
		for (Object request : new Object[] { "palio.admin-export.truncate", new Object[] { "palio.admin-export.upload", zip.getPath() } }) {
			Call call = root.openCall("palio.admin-export");
			call.say(request);
			assertEquals(CallParts.CONFIRMATION, call.listenTo());
			assertEquals(CallParts.CONFIRMATION, root.nextMessage("palio.admin-export", 60000));
			if (request instanceof String) {
				// After the truncate no page is left.
				assertEquals(0L, ((Number) ServerTestSupport.query("select count(*) from P_PAGES")).longValue());
			}
		}
		// The page comes back from the upload with the same id and text.
		assertEquals("kept by the upload", page(page));
	}

	@Test
	public void adminDumpsIntoTheBackupDirectory() throws Throwable {
		long page = ServerTestSupport.addPage("agents_dump", 201, "dumped text", false);
		File backup = new File("/opt/evvotix/backup");
		// The outermost directory mkdirs will create: the backup directory itself if its parent
		// exists, otherwise the parent. Both are removed afterwards only when this test created
		// them.
		File made = backup.getParentFile().exists() ? backup : backup.getParentFile();
		boolean created = backup.mkdirs();
		// Files already there are ignored, so only the new dump is checked.
		List<File> before = Arrays.asList(backup.listFiles());
		GenericClient root = client("root", "root-pw");
		Call call = root.openCall("palio.admin-export");
		call.say("palio.admin-export.dump");
		assertEquals(CallParts.CONFIRMATION, call.listenTo());
		assertEquals(CallParts.CONFIRMATION, root.nextMessage("palio.admin-export", 60000));
		File[] dumps = backup.listFiles(f -> !before.contains(f));
		try {
			assertEquals(1, dumps.length);
			// The dump's name is the instance name followed by digit pairs, for example
			// test.12-34-56.12-34.zip.
			assertTrue(dumps[0].getName(), dumps[0].getName().matches(ServerTestSupport.INSTANCE + "\\.\\d\\d-\\d\\d-\\d\\d\\.\\d\\d-\\d\\d\\.zip"));
			try (ZipFile zip = new ZipFile(dumps[0])) {
				assertTrue(new String(zip.getInputStream(zip.getEntry("database.xml")).readAllBytes(), "UTF-8").contains("agents_dump"));
				// Each object's tag is stored in the zip as tags/<object id>.palio.
				assertEquals("dumped text", new String(zip.getInputStream(zip.getEntry("tags/" + (page - 1) + ".palio")).readAllBytes(), "UTF-8"));
			}
		} finally {
			for (File dump : dumps) {
				dump.delete();
			}
			if (created) {
				backup.delete();
				made.delete();
			}
		}
	}
}
