/*
 * Starts two cluster nodes, the test instance and node2, which share one database, and checks that
 * a change made on one shows up on the other. start brings up the first instance, polls until
 * node2 is RUNNING, then inserts role 1902 and user 1903 for the tests to reuse. Each test changes
 * state on the test instance through the Java API, a page script, the designer transaction API or
 * HTTP. It then uses await to poll node2 until the change appears, because propagation is
 * asynchronous. The tests share the static instances and the seeded rows, so all of them depend on
 * start having run first.
 */
package palio.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.PalioServer;
import palio.cluster.messages.SessionParamsQuery;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PUser;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;
import palio.test.ServerTestSupport;

import torn.omea.framework.transaction.TransactionContext;

/**
 * Instance "test" (instance/cluster.xml) and instance "node2" (instances/node2.xml) are cluster nodes on loopback
 * sharing one database: what one of them changes reaches the other through palio.cluster.
 */
public class ClusterTest {

	/**
	 * Both are set once in start and read by every test: test is the node where changes are made,
	 * node2 the node that is watched.
	 */
	private static Instance test, node2;

	@BeforeClass
	public static void start() throws Exception {
		test = ServerTestSupport.start();
		// node2 waits for the schema that "test" creates
		node2 = await(() -> {
			Instance node = PalioServer.getInstance("node2");
			// await keeps polling while this returns null, so a node2 that exists but is not yet
			// RUNNING counts as not ready.
			return node != null && node.isStateMinimumAt(InstanceLifeCycleState.RUNNING) ? node : null;
		});
		// The rows go straight into the shared database, and later tests look them up by these ids
		// on either node.
		ServerTestSupport.sql("insert into P_ROLES (ID, NAME) values (1902, 'cluster_role')",
				"insert into P_USERS (ID, LOGIN, PASSWORD, STATUS, CREATED) values (1903, 'cluster_user', 'x', 'N', now())");
	}

	@Test
	public void pageChangeAndCacheClearReachTheOtherNode() throws Exception {
		// addPage returns the page id, and the tests treat page - 1 as the id of the page's body
		// object, whose TAG column holds the text the page prints.
		long page = ServerTestSupport.addPage("cluster_page", 201, "one", false);
		// With NO_CHECKSUM set, node2 accepts the address below without a checksum parameter.
		ServerTestSupport.sql("update P_PAGES set NO_CHECKSUM = 'Y' where ID = " + page);
		String address = "html.run?_Instance=node2&_PageID=" + page;
		assertEquals("one", ServerTestSupport.get(address).body);
		ServerTestSupport.sql("update P_OBJECTS set TAG = 'two' where ID = " + (page - 1));
		// Updating the row alone does not change what node2 serves, because it still answers from
		// its cached object; this makes the effect of the following clear visible.
		assertEquals("one", ServerTestSupport.get(address).body);
		// Clearing only this one object on the test instance has to reach node2 through the
		// cluster, after which node2 reloads the object and prints two.
		test.clear(Instance.OBJECT, Collections.singletonList(page - 1));
		await(() -> "two".equals(ServerTestSupport.get(address).body) ? "" : null);
		ServerTestSupport.sql("update P_OBJECTS set TAG = 'three' where ID = " + (page - 1));
		// The clear with no arguments drops the caches as a whole, and the same object is used to
		// show that this also propagates.
		test.clear();
		await(() -> "three".equals(ServerTestSupport.get(address).body) ? "" : null);
		// html.info's clearing of a whole cache type
		ServerTestSupport.sql("update P_OBJECTS set TAG = 'four' where ID = " + (page - 1));
		// Here the clear is started over HTTP on the test instance instead of through the Java
		// API.
		ServerTestSupport.get("html.info?_Instance=test&clearObjects=ALL");
		await(() -> "four".equals(ServerTestSupport.get(address).body) ? "" : null);
	}

	@Test
	public void loginOnOneNodeIsKnownToTheOther() throws Exception {
		PSession session = test.getUser(1903L).login("127.0.0.1", null, null, null);
		// getCachedSession returns null until node2 knows the session, so await hands back the
		// mirrored session as soon as it appears.
		PSession other = await(() -> node2.getCachedSession(session.getID()));
		assertEquals(Long.valueOf(1903), other.getUserID());
		session.setParam("colour", "blue");
		await(() -> "blue".equals(other.getParam("colour")) ? "" : null);
		// querySessionParams asks the cluster for the parameters by session id, so it must give
		// the same value as the mirrored object.
		assertEquals("blue", node2.getCluster().querySessionParams(session.getID()).get("colour"));
		session.logout();
		// The condition is inverted: await ends once the mirrored session is no longer alive after
		// the logout.
		await(() -> other.isAlive() ? null : "");
	}

	@Test
	public void userParametersAndRolesReachTheOtherNode() throws Exception {
		PUser user = test.getUser(1903L), other = node2.getUser(1903L);
		user.setStatus("L");
		await(() -> "L".equals(other.getStatus()) ? "" : null);
		// Status goes back to N before the locale change, so later tests find user 1903 in its
		// seeded state.
		user.setStatus("N");
		user.setLocale("fr");
		await(() -> new java.util.Locale("fr").equals(other.getLocale()) ? "" : null);
		// The same null second argument is passed to addRole, removeRole and hasRole.
		user.addRole(1902L, null);
		await(() -> other.hasRole(1902L, (Long) null) ? "" : null);
		user.removeRole(1902L, null);
		await(() -> other.hasRole(1902L, (Long) null) ? null : "");
	}

	@Test
	public void uniqueIdsAreSharedByTheNodes() throws Exception {
		// The current time in milliseconds gives an id that earlier runs are unlikely to have
		// used.
		long uid = System.currentTimeMillis();
		test.getCluster().addUniqueID(uid);
		await(() -> node2.checkUniqueID(uid) ? "" : null);
		// await stops at the first true answer from node2, and a further check of the same id must
		// return false.
		assertFalse(node2.checkUniqueID(uid));
	}

	@Test
	public void wrongClusterPasswordIsRefused() throws Exception {
		Long sessionId = test.getUser(1903L).login("127.0.0.1", null, null, null).getID();
		// A neighbour built with the right secret gets a non-null answer from node2, which shows
		// the channel works before the negative case is tried.
		assertTrue(new ClusterNeighbour(node2, "127.0.0.1", 15485, "cluster-secret").sendQuery(new SessionParamsQuery(sessionId)) != null);
		try {
			// The same query with another password must end in an IOException, and getting an
			// answer fails the test.
			new ClusterNeighbour(node2, "127.0.0.1", 15485, "wrong").sendQuery(new SessionParamsQuery(sessionId));
			fail("a wrong password is answered");
		} catch (java.io.IOException e) {
			// the node closes the channel
		}
	}

	@Test
	public void rolePrivilegesAndAuthorisationReachTheOtherNode() throws Exception {
		// The role and user objects are taken from node2 before the change, so the first await
		// checks the state those held objects see.
		PRole role = node2.getRole(1902L);
		PUser other = node2.getUser(1903L);
		// Run on the test instance, the page creates a privilege, grants it to role 1902, gives
		// the role to user 1903 and prints the privilege id, which is parsed below.
		long page = ServerTestSupport.addPage("cluster_privs", 101, "def user = palio.Groovy.module('user')\n"
				+ "Long priv = user.createPriv('cluster_priv', 'cluster privilege')\n"
				+ "user.addPrivToRole(1902L, priv)\nuser.addRole(1903L, 1902L, (Long) null)\nprint priv", false);
		Long priv = Long.valueOf(ServerTestSupport.get(ServerTestSupport.pageUrl(page, null)).body.trim());
		await(() -> role.hasPriv(priv) && other.hasRole(1902L, (Long) null) ? "" : null);
		// A second page undoes both grants, so node2 must also pick up removals.
		page = ServerTestSupport.addPage("cluster_privs_off", 101, "def user = palio.Groovy.module('user')\n"
				+ "user.remPrivFromRole(1902L, " + priv + "L)\nuser.removeRole(1903L, 1902L, (Long) null)", false);
		ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		// The role is fetched again here instead of reusing the earlier object, while the user
		// object is still the one held before.
		await(() -> !node2.getRole(1902L).hasPriv(priv) && !other.hasRole(1902L, (Long) null) ? "" : null);
	}

	@Test
	public void sessionRegionAndActivationReachTheOtherNode() throws Exception {
		ServerTestSupport.sql("insert into P_REGIONS (ID, NAME) values (1904, 'cluster_region')");
		PSession session = test.getUser(1903L).login("127.0.0.1", null, null, null);
		PSession other = await(() -> node2.getCachedSession(session.getID()));
		session.setRegionID(1904L);
		await(() -> Long.valueOf(1904).equals(other.getRegionID()) ? "" : null);
		// The short sleep makes the activation time differ from the login time, so matching
		// timestamps can only come from the activation reaching node2.
		Thread.sleep(20);
		session.activate();
		await(() -> session.getLastActivated().equals(other.getLastActivated()) ? "" : null);
		assertEquals(Long.valueOf(1904), session.getRegionID());
		// Besides the in-memory value, the region must be written to the shared P_SESSIONS row.
		assertEquals(1904L, ((Number) ServerTestSupport.query("select P_REGION_ID from P_SESSIONS where ID = ?", session.getID())).longValue());
	}

	@Test
	public void designerEditReachesTheOtherNode() throws Exception {
		long page = ServerTestSupport.addPage("cluster_designer", 201, "before", false);
		ServerTestSupport.sql("update P_PAGES set NO_CHECKSUM = 'Y' where ID = " + page);
		String address = "html.run?_Instance=node2&_PageID=" + page;
		assertEquals("before", ServerTestSupport.get(address).body);
		// The edit goes through a designer transaction on the test instance: the body object (page
		// - 1) gets a new content attribute, then the transaction is committed and disposed.
		TransactionContext transaction = new TransactionContext(DesignerServices.getPalioDesignerServer(test).getDesignerConnectable());
		transaction.getEditable(PalioMetaData.objectTags().getObjectId(page - 1)).setAttribute("content", "after");
		transaction.commit();
		transaction.dispose();
		await(() -> "after".equals(ServerTestSupport.get(address).body) ? "" : null);
	}

	// module messages: no module of the tree extends palio.modules.core.ClusterModule, so none is sent

	/** Polls (up to 60 s) until the value is not null. */
	private static <T> T await(Callable<T> value) throws Exception {
		// 1200 rounds with 50 ms sleeps give the 60 s limit, and the sleep is skipped once a value
		// is found.
		for (int i = 0; i < 1200; i++) {
			T t = value.call();
			if (t != null) {
				return t;
			}
			Thread.sleep(50);
		}
		// An AssertionError makes a timeout count as a test failure instead of an error.
		throw new AssertionError("not reached");
	}
}
