/*
 * Runs application modules from Groovy pages (type 101) and checks what they print, the rows they
 * leave and the files they serve. Most tests first load the module's SQL script, seed rows with
 * plain SQL, then call several module methods in one page. The page joins the results into one
 * string, so one assertEquals checks them all. Each test ends by calling a method with an id that
 * does not exist and checking part of the error text. run and path shorten the page calls and turn
 * printed URLs into request paths.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static palio.test.ServerTestSupport.assertContains;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.test.ServerTestSupport;
import palio.test.ServerTestSupport.Response;

/** Application modules from pages: Forum, Newser, Ads, BugBase, Ezop, Scheduler. */
public class AppModulesTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerTestSupport.start();
	}

	/**
	 * Publishes body as a Groovy page under code and returns what the page prints.
	 */
	private static String run(String code, String body) throws Exception {
		return ServerTestSupport.page(code, 101, body, null);
	}

	@Test
	public void forumThreadWithMessageAndAttachment() throws Exception {
		// Loads the forum module's tables before it is used.
		ServerTestSupport.script("forum");
		// Creates a category, forum, thread, message and attachment, then prints the forum names,
		// message count, author, subject, text, attachment count, and the attachment's name and
		// content.
		String body = run("app_forum", "def f = palio.Groovy.module('forum'); def c = f.createCategory('Main', 1L); "
				+ "def t = f.createThread('Hello', f.createForum('General', c, 'talk', [] as Object[]), 'ann', 0L); "
				+ "def m = f.createMessage(t, 'ann', 'ann@example.com', 'Hi', 'first post', '10.0.0.1'); "
				+ "def a = f.addAttachment(m, 3L, 'note.txt', 'F', 'text/plain', 'abc'.bytes); "
				+ "def msgs = f.getMessages(t, 0L, null, false, true); def att = f.getAttachmentData(a, true); "
				+ "print f.getForums().collect { it[1] }.join(',') + ':' + msgs.size() + ':' + msgs[0][3] + ':' + msgs[0][6] + ':' + msgs[0][7] + ':' + f.getAttachments(m).size() + ':' + att[1] + '=' + new String(att[4])");
		assertEquals("General:1:ann:Hi:first post:1:note.txt=abc", body);
		assertContains(run("app_forum_bad", "palio.Groovy.module('forum').getMessage(999999L)"), "No forum message 999999");
	}
	private static String path(String url) {
		// Cuts the printed URL down to the part starting at html., the form ServerTestSupport.get
		// takes, and turns &amp; back into &.
		return url.substring(url.indexOf("html.")).replace("&amp;", "&");
	}

	@Test
	public void newserNewsWithItsImageServed() throws Exception {
		ServerTestSupport.script("newser");
		// Seeds a matter, a section, an image and a tag that maps b to strong, which the news text
		// below must show.
		ServerTestSupport.sql("insert into n_matters values (1, 'Town')", "insert into n_sections values (2, 'Local')",
				"insert into n_images values (8, 'pic.png', 'image/png', now(), 4, 'PNG!')", "insert into n_tags values ('b', 1, '<strong>', '</strong>')");
		String body = run("app_newser", "def n = palio.Groovy.module('newser'); def id = n.createNews(1L, 1L, 2L, 5L, 'Fair', 'A <b>big</b> fair'); "
				+ "n.setNewsIcon(id, 8L); def news = n.getNews(id); print news[6] + '|' + news[10] + '|' + news[13] + '|' + n.imageURL(news[2])");
		// The fourth part is the image address, which is fetched below.
		String[] parts = body.split("\\|");
		assertEquals(body, "Town|Fair|A <strong>big</strong> fair", parts[0] + "|" + parts[1] + "|" + parts[2]);
		Response image = ServerTestSupport.get(path(parts[3]));
		assertEquals(image.toString(), "PNG!", image.body);
		assertTrue(image.connection.getContentType().startsWith("image/png"));
		// a news found by the category that setNewsCategories stored
		ServerTestSupport.sql("insert into n_categories values (6, 'Fairs')");
		// latestNews filtered by the category name Fairs finds only the news given category 6.
		assertEquals("Market", run("app_newser_category", "def n = palio.Groovy.module('newser'); def id = n.createNews(3L, 1L, 2L, 5L, 'Market', 'stalls'); "
				+ "n.setNewsCategories(id, [6L] as Object[]); print n.latestNews(null, null, null, ['Fairs'] as Object[]).collect { it[10] }.join(',')"));
		// title, uptitle and lead set to text
		assertEquals("Fair day|Big|All welcome", run("app_newser_texts", "def n = palio.Groovy.module('newser'); def id = n.createNews(1L, 1L, 2L, 5L, 'x', 'y'); "
				+ "n.setNewsTitle(id, 'Fair day'); n.setNewsUptitle(id, 'Big'); n.setNewsLead(id, 'All welcome'); def news = n.getNews(id); print news[10] + '|' + news[11] + '|' + news[12]"));
		// findNews filters by the content, and leaves the caller's end date as it was
		assertEquals("Market|0:0:0", run("app_newser_find", "def n = palio.Groovy.module('newser'); n.createNews(3L, 1L, 2L, 5L, 'Dairy', 'cheese'); def d = new Date(0L); "
				+ "def f = { c, to -> n.findNews(null, null, null, null, null, null, null, null, null, null, to, null, null, null, c, null, null, null, null, null) }; "
				+ "print f('STALL', null).collect { it[10] }.join(',') + '|' + f(null, d).size() + ':' + f(null, d).size() + ':' + d.time"));
		// With 9 as the first argument createNews fails, and the error text must mention status.
		assertContains(run("app_newser_bad", "palio.Groovy.module('newser').createNews(9L, 1L, 2L, 5L, 'x', 'y')"), "status");
	}

	/** N_USERS row of a newser user: status, login, its database role's groups and whether it has a password. */
	private static Object newserUser(String id) throws Exception {
		// Builds one string: STATUS, LOGIN or -, then the comma-joined groups of the PostgreSQL
		// role named as the login with whether it has a password, or - when no such role exists.
		return ServerTestSupport.query("select STATUS || ' ' || coalesce(LOGIN, '-') || ' ' || coalesce((select string_agg(g.rolname, ',') || ' ' || (a.rolpassword is not null)"
				+ " from pg_authid a join pg_auth_members m on m.member = a.oid join pg_roles g on g.oid = m.roleid where a.rolname = u.LOGIN group by a.rolpassword), '-')"
				+ " from N_USERS u where ID = " + id);
	}

	@Test
	public void newserUsersWithTheirDatabaseRoles() throws Exception {
		ServerTestSupport.script("newser");
		// PostgreSQL roles belong to the whole server, so roles left by a failed run are dropped
		// first, and again in finally.
		ServerTestSupport.sql("drop role if exists nw_anna", "drop role if exists nw_anna2");
		try {
			// The same login is added twice: the first call returns the new id and the second
			// null.
			String added = run("app_newser_add", "def n = palio.Groovy.module('newser'); print n.addUser('nw_anna', 'secret', 'Anna', 'Nowak', null, null, null, 'a@example.com') + ':' + n.addUser('nw_anna', 'x')");
			String id = added.substring(0, added.indexOf(':'));
			assertEquals(id + ":null", added);
			// Worked value: status 1, login nw_anna, member of newser, with a password.
			assertEquals("1 nw_anna newser true", newserUser(id));
			run("app_newser_disable", "palio.Groovy.module('newser').disableUser('nw_anna')");
			// Disabling sets status 0, clears the login and drops the role, so the groups part is
			// -.
			assertEquals("0 - -", newserUser(id));
			assertEquals(0L, ((Number) ServerTestSupport.query("select count(*) from pg_roles where rolname = 'nw_anna'")).longValue());
			// The first enableUser with a new login returns the user id, and a second call for the
			// same user returns null.
			assertEquals(id + ":null", run("app_newser_enable", "def n = palio.Groovy.module('newser'); print n.enableUser(" + id + "L, 'nw_anna2', 'secret2') + ':' + n.enableUser(" + id + "L, 'nw_anna2', null)"));
			assertEquals("1 nw_anna2 newser true", newserUser(id));
			// the role postgres exists: the call fails, N_USERS keeps no row of it and no transaction stays open
			assertEquals("failed false", run("app_newser_add_bad", "def f = 'none'; try { palio.Groovy.module('newser').addUser('postgres', null) } catch (e) { f = 'failed' }; "
					+ "print f + ' ' + palio.Instance.getCurrent().getInstance().getPalioConnector().isTransaction()"));
			// Only the one user's row remains, so the failed add left no row behind.
			assertEquals(1L, ((Number) ServerTestSupport.query("select count(*) from N_USERS")).longValue());
		} finally {
			ServerTestSupport.sql("drop role if exists nw_anna", "drop role if exists nw_anna2");
		}
	}

	@Test
	public void adsAdDrawnAndItsClickLogged() throws Exception {
		// The byte array, file name, size and MIME type passed to createAd form the ad image, and
		// adURL returns a view address and a click address.
		String body = run("app_ads", "def a = palio.Groovy.module('ads'); def r = a.createRotator('top', 'S', 'top banner'); "
				+ "def c = a.createClient('Acme', 'Main 1', 'Town', 'PL', '123', 'acme@example.com', 'AC', 'client'); "
				+ "a.createAd(r, c, ['GIF8'.bytes, 'b.gif', 4L, 'image/gif'] as Object[], 1L, null, null, 'http://example.com/acme', 'Acme', 'ad'); "
				+ "def urls = a.adURL(r, null); print urls[0] + ' ' + urls[1]");
		String[] urls = body.split(" ");
		// Requesting the view address serves the ad's bytes.
		Response view = ServerTestSupport.get(path(urls[0]));
		assertEquals(view.toString(), "GIF8", view.body);
		Response open = ServerTestSupport.get(path(urls[1]));
		// Opening the click address redirects to the ad's target.
		assertEquals(302, open.status);
		assertEquals("http://example.com/acme", open.connection.getHeaderField("Location"));
		// Exactly one log row has both times set, so the view and the click were recorded on the
		// same row.
		assertEquals(1L, ((Number) ServerTestSupport.query("select count(*) from AD_LOG where OPENED is not null and VIEWED is not null")).longValue());
		// a weighted rotator draws by the weights (99 to 1), and returns the requested fields after the two addresses
		String heavy = run("app_ads_weighted", "def a = palio.Groovy.module('ads'); def r = a.createRotator('mix', 'D', 'weighted'); "
				+ "def c = a.createClient('Bolt', 'Main 2', 'Town', 'PL', '124', 'bolt@example.com', 'BO', 'client'); "
				+ "a.createAd(r, c, ['GIF8'.bytes, 'h.gif', 4L, 'image/gif'] as Object[], 99L, null, null, 'http://example.com/h', 'heavy', 'ad'); "
				+ "a.createAd(r, c, ['GIF8'.bytes, 'l.gif', 4L, 'image/gif'] as Object[], 1L, null, null, 'http://example.com/l', 'light', 'ad'); "
				+ "print((1..200).count { a.adURL(r, ['CAPTION'] as Object[])[2] == 'heavy' })");
		// With weights 99 to 1, about 198 of 200 draws should be heavy, and 180 leaves room for
		// chance.
		assertTrue(heavy, Integer.parseInt(heavy) > 180);
		assertContains(run("app_ads_bad", "palio.Groovy.module('ads').adURL(999999L, null)"), "no such rotator");
	}

	@Test
	public void schedulerTaskRunsAndLeavesItsMark() throws Exception {
		// The scheduled page writes into this table, so its row count shows whether the task ran.
		ServerTestSupport.sql("create table APP_MARKS (AT timestamp)");
		// The task runs the body object of this Palio page, whose id is page - 1.
		long objectId = ServerTestSupport.addPage("app_task", 1, "$sql.write(\"insert into APP_MARKS values (now())\")", false) - 1;
		// the 5-argument addTask files an inactive task; scheduleTasks() runs the due ones now instead of the master's next round
		String body = run("app_scheduler", "def s = palio.Groovy.module('scheduler'); def id = s.addTask(" + objectId + "L, new Date(), 60000L, 'mark', 'marks the table', true); "
				+ "sleep(20); s.scheduleTasks(); print id != null");
		assertEquals("true", body);
		// The task runs apart from the request, so up to 50 polls at 100 ms wait for its insert.
		for (int i = 0; i < 50 && ((Number) ServerTestSupport.query("select count(*) from APP_MARKS")).longValue() < 1; i++) {
			Thread.sleep(100);
		}
		// Exactly one mark means the task ran once.
		assertEquals(1L, ((Number) ServerTestSupport.query("select count(*) from APP_MARKS")).longValue());
		assertContains(run("app_scheduler_bad", "palio.Groovy.module('scheduler').removeTask(999999L)"), "taskID - ");
	}

	@Test
	public void bugBaseBugFiledAndListed() throws Exception {
		// A user with no password, for the session the bug is filed under.
		ServerTestSupport.sql("insert into P_USERS (ID, LOGIN, STATUS, CREATED) values (950, 'reporter', 'N', now())");
		// Sets up a module, category, priority and state, files a bug with a comment, then lists
		// the bugs in that module that match Basket.
		String body = run("app_bugbase", "palio.Groovy.module('user').createSession(950L); def b = palio.Groovy.module('bugbase'); "
				+ "def m = b.addModule('Shop', 'SHOP', 'the shop'); b.addCategory('Error', 'ERR', ''); b.addPriority('High', 'HI', ''); b.addState('Active', 'A', ''); "
				+ "def id = b.addBug('ERR', m, 'HI', 'Basket empties', 'basket, cart', 'the basket empties itself', false, null, null); b.addBugComment(id, 'A', 'seen too'); "
				+ "def bugs = b.getBugs('Basket', null, m); print bugs.size() + ':' + bugs[0][1] + ':' + bugs[0][4] + ':' + bugs[0][5] + ':' + bugs[0][7] + ':' + bugs[0][9] + ':' + bugs[0][11] + ':' + b.getBug(id)[12]");
		// Worked output: one bug with its title, module name, priority code, reporter login, 1,
		// state A and its description.
		assertEquals("1:Basket empties:Shop:HI:reporter:1:A:the basket empties itself", body);
		assertContains(run("app_bugbase_bad", "palio.Groovy.module('bugbase').delModule(999999L)"), "Brak elementu o ID:999999");
	}

	@Test
	public void cmsItemWithItsMediaServedByWmedia() throws Exception {
		// Loads the CMS tables, and the rows below add a MIME type, a language, a news item with
		// its text and an image linked to it.
		ServerTestSupport.script("cms");
		ServerTestSupport.sql("insert into p_mime_types (id, name, value) values (9031, 'JPEG', 'image/jpeg')", "insert into w_languages values (1, 'pl')",
				"insert into w_news values (40, 1, 'A', now() - interval '1 hour', null, 1, 'Y')", "insert into w_news_std_items values (40, 1, 'Harbour', 'Ships in', 'The harbour opens.')",
				"insert into w_media values (41, 'ship.jpg', 9031, now(), 4, 'JPG!', 640, 480)", "insert into w_news_media values (40, 41, 'Y')");
		// getLatestNews for language pl finds that news, and getMainImage gives its address, width
		// and height.
		String body = run("app_cms", "def c = palio.Groovy.module('cms'); def latest = c.getLatestNews(null, 'pl', null, null, 5L); def n = c.getNews(latest[0][0], 'pl'); "
				+ "def img = c.getMainImage(n[0], null); print latest.size() + '|' + n[2] + '|' + n[4] + '|' + img[1] + 'x' + img[2] + '|' + img[0]");
		String[] parts = body.split("\\|");
		assertEquals(body, "1|Harbour|The harbour opens.|640x480", parts[0] + "|" + parts[1] + "|" + parts[2] + "|" + parts[3]);
		// The image is served with the MIME type from p_mime_types and its file name in
		// Content-disposition.
		Response media = ServerTestSupport.get(path(parts[4]));
		assertEquals(media.toString(), "JPG!", media.body);
		assertTrue(media.connection.getContentType().startsWith("image/jpeg"));
		assertContains(media.connection.getHeaderField("Content-disposition"), "ship.jpg");
		// NewsML without a PROVIDER_ID property, and of a news that does not exist
		assertEquals("true:true", run("app_cms_newsml", "def c = palio.Groovy.module('cms'); def x = c.exportNewsML('palio', 40L, 1L, [:]); "
				+ "print '' + x.contains('<HeadLine>Harbour</HeadLine>') + ':' + (c.exportNewsML('palio', 999999L, 1L, [:]) == null)"));
		assertContains(run("app_cms_bad", "palio.Groovy.module('cms').getCategoryName(999999L)"), "Module.CMS.Error.WrongCategoryId");
	}

	@Test
	public void ezopBasketPricedForTheClient() throws Exception {
		// registerClient is Oracle-only (sequence.nextval from dual, SYSDATE, clients_s.nextval): not run on PostgreSQL
		ServerTestSupport.script("ezop");
		// EZ_GOODS is the instance's product_table, a table of the user's own
		ServerTestSupport.sql("create table EZ_GOODS (ID numeric(12), NAME varchar(100), DESCR varchar(200))",
				"insert into P_USERS (ID, LOGIN, STATUS, CREATED) values (960, 'buyer', 'N', now())", "insert into clients values (1, 960, 'palio', 'EZ_CLIENTS', 1, 2)",
				"insert into EZ_GOODS values (70, 'Kettle', 'a kettle')", "insert into products values (7, 70, 'Y', 1, 10, 3, 1)",
				"insert into tax_rates values (1, 'VAT', 0.23, 'Y')", "insert into prices values (7, 1, 100.00, 'Y')", "insert into prices values (7, 2, 80.00, 'Y')");
		// Putting product 7 in the basket twice, with quantities 2 and 1, must give one basket row
		// of quantity 3.
		String body = run("app_ezop", "palio.Groovy.module('user').createSession(960L); def e = palio.Groovy.module('ezop'); e.insertIntoBasket(7L, 2L); e.insertIntoBasket(7L, 1L); "
				+ "def row = e.getBasketContent()[0]; print '' + e.isClientRegistered() + ':' + row[0] + ':' + row[1] + ':' + row[4] + ':' + row[5] + ':' + row[6]");
		// Worked output: product 7, quantity 3, the client's price 80.00 instead of 100.00,
		// 98.4000 = 80.00 × 1.23 from the 0.23 tax rate, and the name Kettle from EZ_GOODS.
		assertEquals("true:7:3:80.00:98.4000:Kettle", body);
		assertContains(run("app_ezop_bad", "palio.Groovy.module('ezop').getShortProductsInfo([999999L] as Object[])"), "Brak produktu w wewn");
	}
}
