package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

	private static String run(String code, String body) throws Exception {
		return ServerTestSupport.get(ServerTestSupport.pageUrl(ServerTestSupport.addPage(code, 101, body, false), null)).body.trim();
	}

	private static void assertContains(String body, String part) {
		assertTrue(body, body.contains(part));
	}

	@Test
	public void forumThreadWithMessageAndAttachment() throws Exception {
		ServerTestSupport.sql("create table f_forum_cats (id numeric(12), name varchar(100), priority numeric(12))",
				"create table f_forums (id numeric(12), name varchar(100), f_forum_cats_id numeric(12), description varchar(200), status char(1))",
				"create table f_forums_privs (f_forum_id numeric(12), priv_name varchar(20), auth_level char(1))",
				"create table f_threads (id numeric(12), name varchar(100), guest varchar(100), type numeric(12), status char(1), p_user_id numeric(12), f_forums_id numeric(12), views numeric(12))",
				"create table f_messages (id numeric(12), f_threads_id numeric(12), mess_date timestamp, p_user_id numeric(12), guest varchar(100), guest_email varchar(100), ip varchar(40), title varchar(200), content text, signature char(1), status char(1))",
				"create table f_attachments (id numeric(12), f_messages_id numeric(12), file_size numeric(12), file_name varchar(200), file_path varchar(200), type varchar(20), mime_type varchar(100), content bytea)",
				"create table f_read_mess (f_messages_id numeric(12), p_user_id numeric(12))",
				"create sequence f_forum_cats_s", "create sequence f_forums_s", "create sequence f_threads_s", "create sequence f_messages_s", "create sequence f_attachments_s");
		String body = run("app_forum", "def f = palio.Groovy.module('forum'); def c = f.createCategory('Main', 1L); "
				+ "def t = f.createThread('Hello', f.createForum('General', c, 'talk', [] as Object[]), 'ann', 0L); "
				+ "def m = f.createMessage(t, 'ann', 'ann@example.com', 'Hi', 'first post', '10.0.0.1'); "
				+ "def a = f.addAttachment(m, 3L, 'note.txt', 'F', 'text/plain', 'abc'.bytes); "
				+ "def msgs = f.getMessages(t, 0L, null, false, true); def att = f.getAttachmentData(a, true); "
				+ "print msgs.size() + ':' + msgs[0][3] + ':' + msgs[0][6] + ':' + msgs[0][7] + ':' + f.getAttachments(m).size() + ':' + att[1] + '=' + new String(att[4])");
		assertEquals("1:ann:Hi:first post:1:note.txt=abc", body);
		assertContains(run("app_forum_bad", "palio.Groovy.module('forum').getMessage(999999L)"), "No forum message 999999");
	}
	private static String path(String url) {
		return url.substring(url.indexOf("html.")).replace("&amp;", "&");
	}

	@Test
	public void newserNewsWithItsImageServed() throws Exception {
		ServerTestSupport.sql("create table n_matters (id numeric(12), name varchar(100))", "create table n_sections (id numeric(12), name varchar(100))",
				"create table n_tags (identifier varchar(20), is_replace numeric(1), begin_html varchar(100), end_html varchar(100))",
				"create table n_news (id numeric(12), parent_id numeric(12), status numeric(1), icon_id numeric(12), user_id numeric(12), matter_id numeric(12), "
						+ "section_id numeric(12), group_id numeric(12), cre_date timestamp, pub_date timestamp, expire_date timestamp, title varchar(200), uptitle varchar(200), "
						+ "lead varchar(400), content text, content_html text, title_wap varchar(200), content_wap text)",
				"create table n_images (id numeric(12), source varchar(100), mime_type varchar(100), last_updated timestamp, doc_size numeric(12), content bytea)",
				"create sequence n_news_s", "insert into n_matters values (1, 'Town')", "insert into n_sections values (2, 'Local')",
				"insert into n_images values (7, 'pic.png', 'image/png', now(), 4, 'PNG!')", "insert into n_tags values ('b', 1, '<strong>', '</strong>')");
		String body = run("app_newser", "def n = palio.Groovy.module('newser'); def id = n.createNews(1L, 1L, 2L, 5L, 'Fair', 'A <b>big</b> fair'); "
				+ "n.setNewsIcon(id, 7L); def news = n.getNews(id); print news[6] + '|' + news[10] + '|' + news[13] + '|' + n.imageURL(news[2])");
		String[] parts = body.split("\\|");
		assertEquals(body, "Town|Fair|A <b>big</b> fair", parts[0] + "|" + parts[1] + "|" + parts[2]);
		assertEquals("A <strong>big</strong> fair", ServerTestSupport.query("select content_html from n_news where title = 'Fair'"));
		Response image = ServerTestSupport.get(path(parts[3]));
		assertEquals(image.toString(), "PNG!", image.body);
		assertTrue(image.connection.getContentType().startsWith("image/png"));
		assertContains(run("app_newser_bad", "palio.Groovy.module('newser').createNews(9L, 1L, 2L, 5L, 'x', 'y')"), "status");
	}

	@Test
	public void adsAdDrawnAndItsClickLogged() throws Exception {
		String body = run("app_ads", "def a = palio.Groovy.module('ads'); def r = a.createRotator('top', 'S', 'top banner'); "
				+ "def c = a.createClient('Acme', 'Main 1', 'Town', 'PL', '123', 'acme@example.com', 'AC', 'client'); "
				+ "a.createAd(r, c, ['GIF8'.bytes, 'b.gif', 4L, 'image/gif'] as Object[], 1L, null, null, 'http://example.com/acme', 'Acme', 'ad'); "
				+ "def urls = a.adURL(r, null); print urls[0] + ' ' + urls[1]");
		String[] urls = body.split(" ");
		Response view = ServerTestSupport.get(path(urls[0]));
		assertEquals(view.toString(), "GIF8", view.body);
		Response open = ServerTestSupport.get(path(urls[1]));
		assertEquals(302, open.status);
		assertEquals("http://example.com/acme", open.connection.getHeaderField("Location"));
		assertEquals(1L, ((Number) ServerTestSupport.query("select count(*) from AD_LOG where OPENED is not null and VIEWED is not null")).longValue());
		assertContains(run("app_ads_bad", "palio.Groovy.module('ads').adURL(999999L, null)"), "no such rotator");
	}

	@Test
	public void schedulerTaskRunsAndLeavesItsMark() throws Exception {
		ServerTestSupport.sql("create table APP_MARKS (AT timestamp)");
		long objectId = ServerTestSupport.addPage("app_task", 1, "$sql.write(\"insert into APP_MARKS values (now())\")", false) - 1;
		// the 5-argument addTask files an inactive task; scheduleTasks() runs the due ones now instead of the master's next round
		String body = run("app_scheduler", "def s = palio.Groovy.module('scheduler'); def id = s.addTask(" + objectId + "L, new Date(), 60000L, 'mark', 'marks the table', true); "
				+ "sleep(20); s.scheduleTasks(); print id != null");
		assertEquals("true", body);
		for (int i = 0; i < 50 && ((Number) ServerTestSupport.query("select count(*) from APP_MARKS")).longValue() < 1; i++) {
			Thread.sleep(100);
		}
		assertEquals(1L, ((Number) ServerTestSupport.query("select count(*) from APP_MARKS")).longValue());
		assertContains(run("app_scheduler_bad", "palio.Groovy.module('scheduler').addTask(null, new Date(), 1000L, 'x', 'y')"), "rror");
	}
}
