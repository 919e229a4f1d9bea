/*
 * Drives the user, usersecurity and admin modules from Groovy pages and checks their printed
 * output. The first test stores password rules and a setup page that creates a user and a role
 * with one privilege, then tries a password change the rules must refuse before one they accept.
 * It then logs in through request parameters with the right and the wrong password. The admin
 * tests list instance names and sessions, and grant a privilege to a page. They read the grant
 * back from the log tail and P_PAGES_PRIVS, and expect a method error for a page ID that does not
 * exist.
 */
package palio.modules;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Messages;
import palio.test.ServerTestSupport;
import palio.test.ServerTestSupport.Response;

/** Users, roles, privileges and password rules (User, UserSecurity), sessions and administration from page code. */
public class UserSecurityTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerTestSupport.start();
	}

	@Test
	public void pageCreatesUserWhosePasswordTheRulesCheckAndWhoLogsIn() throws Exception {
		// clerks need 10 characters with 2 digits and an upper-case letter (see usersecurity.xml)
		ServerTestSupport.addPage("password_rules", 201, "<passwordRules><rule><roles><role name=\"clerk\"/></roles><constraints>"
				+ "<length min=\"10\"/><digit min=\"2\"/><uppercase min=\"1\"/></constraints></rule></passwordRules>", false);
		// 'secret12' has 8 characters and no upper-case letter, so the first changePassword must
		// throw and print 'refused;'. 'Secret1234' has 10 characters, 4 digits and one upper-case
		// letter. testPassword without a user ID checks 'secret12' against the default rules.
		long setup = ServerTestSupport.addPage("us_setup", 101, "def user = palio.Groovy.module('user'), security = palio.Groovy.module('usersecurity')\n"
				+ "Long uid = user.addUser('jan', 'first1')\n"
				+ "Long role = user.createRole('clerk', 'Clerk', 'clerks')\n"
				+ "user.addPrivToRole(role, user.createPriv('sign_docs', 'signs documents'))\n"
				+ "user.addRole(uid, role, (Long) null)\n"
				+ "try { security.changePassword(uid, 'secret12') } catch (e) { print 'refused;' }\n"
				+ "security.changePassword(uid, 'Secret1234')\n"
				+ "print 'default=' + security.testPassword('secret12') + ';clerk=' + security.testPassword(uid, 'Secret1234')", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(setup, null));
		// The output must read refused;default=true;clerk=true in that order, so the weak password
		// was refused before the strong one was stored.
		assertTrue(response.toString(), response.body.contains("refused;default=true;clerk=true"));

		long roles = ServerTestSupport.addPage("us_roles", 101, "def user = palio.Groovy.module('user')\n"
				+ "print 'user=' + user.userName() + ';roles=' + user.userRoles() + ';privs=' + user.userPrivs()", false);
		// _LoginID names this page itself, with _UserName and _Password. With the stored password,
		// the user's name, the clerk role and the sign_docs privilege are printed.
		response = ServerTestSupport.get(ServerTestSupport.pageUrl(roles, "_LoginID=" + roles + "&_UserName=jan&_Password=Secret1234"));
		assertTrue(response.toString(), response.body.contains("user=jan;roles=[clerk];privs=[sign_docs]"));
		// The refused password 'secret12' must not log in: no user name, and empty role and
		// privilege lists.
		response = ServerTestSupport.get(ServerTestSupport.pageUrl(roles, "_LoginID=" + roles + "&_UserName=jan&_Password=secret12"));
		assertTrue(response.toString(), response.body.contains("user=null;roles=[];privs=[]"));
	}

	@Test
	public void adminPageListsInstancesAndSessions() throws Exception {
		// A session is created first, so countSessions must be at least 1.
		long page = ServerTestSupport.addPage("admin_page", 101, "def admin = palio.Groovy.module('admin')\n"
				+ "palio.Groovy.module('user').createSession()\n"
				+ "print 'instances=' + palio.Groovy.module('serveradmin').getInstanceNames() + ';api=' + palio.api.PalioAPI.server().getInstanceNames()"
				+ " + ';sessions=' + admin.countSessions() + ';loggedToServer=' + palio.admin.CrossInstanceSession.isUserLoggedToServer()", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		// The instance lists from the serveradmin module and from PalioAPI must each contain
		// 'test'. The session count must be a positive number, and isUserLoggedToServer must be
		// false.
		assertTrue(response.toString(), response.body.matches("(?s).*instances=\\[[^]]*test[^]]*\\];api=\\[[^]]*test[^]]*\\];sessions=[1-9]\\d*;loggedToServer=false.*"));
	}

	@Test
	public void adminPageReadsLogAndPermGenReportAndGrantsPrivToPage() throws Exception {
		long target = ServerTestSupport.addPage("admin_target", 201, "reports", false);
		// The page creates a privilege, grants it to the target page and logs 'granted <id>' to
		// the adminpage logger. It reads that log back through LogViewer for instance test. The
		// PermanentGenerationMonitor report must contain the page script's own class name.
		long page = ServerTestSupport.addPage("admin_tools", 101, "Long priv = palio.Groovy.module('user').createPriv('read_reports', 'reads reports')\n"
				+ "palio.Groovy.module('admin').addPrivToPage(priv, " + target + "L)\n"
				+ "palio.Logger.getLogger('adminpage').error('granted ' + priv)\n"
				+ "print 'tail=' + new palio.admin.LogViewer('test', 'adminpage', 1).readTail()"
				+ " + ';traced=' + palio.admin.PermanentGenerationMonitor.getSurveyReport().containsKey(getClass().name)", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		// The granted privilege's ID is read from P_PAGES_PRIVS for the target page and must match
		// the ID in the log line.
		Object priv = ServerTestSupport.query("select P_PRIV_ID from P_PAGES_PRIVS where P_PAGE_ID=?", target);
		assertTrue(response.toString(), priv != null && response.body.matches("(?s).*tail=\\[.*granted " + priv + "\\];traced=true.*"));

		// Granting to page -1 must fail with the localized method-error label followed by the
		// method name, plus the database's key detail (p_page_id)=(-1).
		long wrong = ServerTestSupport.addPage("admin_wrong", 1, "$admin.addPrivToPage($toLong(\"" + priv + "\"), $toLong(\"-1\"))", false);
		response = ServerTestSupport.get(ServerTestSupport.pageUrl(wrong, null));
		assertTrue(response.toString(), response.body.contains(Messages.getLabel("Error.MethodException") + "admin.addPrivToPage") && response.body.contains("(p_page_id)=(-1)"));
	}
}
