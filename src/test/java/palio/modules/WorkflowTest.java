/*
 * Tests two workflow engines whose pieces are stored as P_OBJECTS rows and run from Groovy pages.
 * object inserts a row over JDBC with the next ID from nextId, then passes that ID to the
 * instance's clear for OBJECT. get fetches a page through ServerTestSupport.ok and trims the
 * output. Hetman runs from an XML process definition, a manager class and condition and action
 * objects. It is also checked generating a skeleton process from XML and converting a UML state
 * machine. Proc is built by page code from states, transitions and associated objects, then
 * stepped through request parameters while a document table keeps the state.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.test.ServerTestSupport;

/** The workflow engines driven from pages: Hetman (processes defined in objects) and Proc. */
public class WorkflowTest {

	/**
	 * Static counter, pre-incremented, so the first object gets 160001 and IDs keep rising across
	 * the tests in this class.
	 */
	private static long nextId = 160000;

	@BeforeClass
	public static void start() throws Exception {
		ServerTestSupport.start();
	}

	/** An object (P_OBJECTS) with the given code, as the designer adds it. */
	private static void object(String code, int typeId, String body) throws Exception {
		long id = ++nextId;
		// Rows are written straight over JDBC as the postgres user with an empty password. CODE
		// and NAME both get the code, and TAG holds the body.
		try (Connection connection = DriverManager.getConnection(ServerTestSupport.jdbcUrl(), "postgres", "");
				PreparedStatement statement = connection.prepareStatement(
						"insert into P_OBJECTS (ID, CODE, NAME, TAG, TYPE_ID, CREATED, LAST_UPDATED) values (?, ?, ?, ?, ?, now(), now())")) {
			statement.setLong(1, id);
			statement.setString(2, code);
			statement.setString(3, code);
			statement.setString(4, body);
			statement.setInt(5, typeId);
			statement.executeUpdate();
		}
		// Each insert is followed by clear for this one object ID on the instance that start()
		// returns.
		ServerTestSupport.start().clear(Instance.OBJECT, Collections.singletonList(id));
	}

	private static String get(long page, String params) throws Exception {
		return ServerTestSupport.ok(ServerTestSupport.get(ServerTestSupport.pageUrl(page, params))).trim();
	}

	private static final String SQL = "def sql = palio.Groovy.module('sql'); ";
	/**
	 * An unclosed call prefix: each script that uses it appends newResult's arguments and the
	 * closing ')'.
	 */
	private static final String OK = "palio.Groovy.module('hetman').newResult(";

	@Test
	public void hetmanProcessMovesThroughItsTransitions() throws Exception {
		// WF_DOC holds one document in state draft with amount 0. The privilege wf.archive exists
		// but is not given to the requesting user in this test, which the last step relies on.
		ServerTestSupport.sql("create table WF_DOC (ID bigint primary key, STATE varchar(20), AMOUNT bigint, APPROVED_BY varchar(20))",
				"insert into WF_DOC values (1, 'draft', 0, null)", "insert into P_PRIVS (ID, CODE, NAME) values (1601, 'wf.archive', 'archive')");
		// Three states, draft, approved and archived; only the transition to archived requires
		// wf.archive. The objects below use the prefix wf, with a condition and an action for the
		// approved destination, a view and an error object.
		object("wf.order", 1, "<process name=\"order\" prefix=\"wf\" manager=\"wf.Manager\"><connectors><connector name=\"palio\"/></connectors><states>"
				+ "<state id=\"draft\" first=\"true\"><transitions><transition destination=\"approved\"/></transitions></state>"
				+ "<state id=\"approved\"><transitions><transition destination=\"archived\"><privs><priv name=\"wf.archive\"/></privs>"
				+ "</transition></transitions></state><state id=\"archived\" last=\"true\"/></states></process>");
		// Maps the process name 'order', used by executeProcess on the page, to the definition
		// object wf.order.
		object("hetman.config", 1, "<hetman><processes><process name=\"order\" definition=\"wf.order\"/></processes></hetman>");
		// The manager reads a document's state from WF_DOC by ID and writes the destination
		// state's id back.
		object("wf.Manager", 101, String.join("\n", "package wf", "import palio.modules.hetman.*",
				"class Manager extends ProcessManager {",
				"  Manager(palio.modules.hetman.Process p) { super(p) }",
				"  State getInstanceState(Object id) { " + SQL + "getProcess().getState(sql.readLine('select STATE from WF_DOC where ID=?', [id as Long] as Object[])[0]) }",
				"  void changeInstanceState(Object id, State dest) { " + SQL + "sql.write('update WF_DOC set STATE=? where ID=?', [dest.id, id as Long] as Object[]) }",
				"}"));
		// The result succeeds only when AMOUNT > 0. Otherwise it carries 'amount missing', which
		// the view prints as its error.
		object("wf.approved.condition", 101, SQL + "def amount = sql.readLine('select AMOUNT from WF_DOC where ID=?', [args[0] as Long] as Object[])[0]\n"
				+ "return " + OK + "amount > 0, null, amount > 0 ? null : 'amount missing')");
		object("wf.approved.action", 101, SQL + "sql.write(\"update WF_DOC set APPROVED_BY='boss' where ID=?\", [args[0] as Long] as Object[])\n"
				+ "return " + OK + "true, 'approved')");
		// Prints the current state, then args[1] and args[2] when present. The outputs below show
		// the action's text in args[1] and the refusal message in args[2].
		object("wf.view", 101, SQL + "print 'state=' + sql.readLine('select STATE from WF_DOC where ID=?', [args[0] as Long] as Object[])[0]\n"
				+ "if (args[1]) print ' ' + args[1]\nif (args[2]) print ' error=' + args[2]");
		object("wf.error", 101, "print 'error ' + args[1].class.simpleName");
		long page = ServerTestSupport.addPage("wf_page", 101, "palio.Groovy.module('hetman').executeProcess('order', palio.modules.Palio.getParam('id'))", false);

		// With no transition parameter the first request only shows the draft state.
		assertEquals("state=draft", get(page, "id=1"));
		// HTransition=approved asks for the move. With AMOUNT 0 the condition refuses, so the
		// state stays draft and the view shows the message.
		assertEquals("state=draft error=amount missing", get(page, "id=1&HTransition=approved"));
		ServerTestSupport.sql("update WF_DOC set AMOUNT = 5");
		// With AMOUNT 5 the same request passes the condition, runs the action that sets
		// APPROVED_BY, and the manager stores approved.
		assertEquals("state=approved approved", get(page, "id=1&HTransition=approved"));
		assertEquals("boss", ServerTestSupport.query("select APPROVED_BY from WF_DOC where ID = 1"));
		// The button form HTransition_archived=Go names the destination in the parameter's name.
		// Without wf.archive the error object prints InsufficientPrivilegesException and the state
		// stays approved.
		assertEquals("error InsufficientPrivilegesException", get(page, "id=1&HTransition_archived=Go"));
		assertEquals("approved", ServerTestSupport.query("select STATE from WF_DOC where ID = 1"));
	}

	@Test
	public void hetmanCreatesTheProcessTemplate() throws Exception {
		// createProcessTemplate receives the definition XML from the xml request parameter.
		long page = ServerTestSupport.addPage("wf_template", 101, "palio.Groovy.module('hetman').createProcessTemplate(palio.modules.Palio.getParam('xml')); print 'done'", false);
		String xml = "<process name=\"leave\" prefix=\"lv\" manager=\"lv.LeaveManager\"><states><state id=\"asked\" first=\"true\">"
				+ "<transitions><transition destination=\"granted\"/></transitions></state><state id=\"granted\" last=\"true\"/></states></process>";
		assertEquals("done", get(page, "xml=" + java.net.URLEncoder.encode(xml, "UTF-8")));
		// The definition must be stored unchanged as an object whose code is the process name.
		assertEquals(xml, ServerTestSupport.query("select TAG from P_OBJECTS where CODE = 'leave'"));
		// The generated objects use the prefix lv: the manager class, view, error, break and page,
		// plus action, condition and form for the one transition's destination, granted.
		for (String code : new String[] { "lv.LeaveManager", "lv.view", "lv.error", "lv.break", "lv.page", "lv.granted.action", "lv.granted.condition", "lv.granted.form" }) {
			assertTrue(code, ServerTestSupport.query("select TAG from P_OBJECTS where CODE = ?", code) != null);
		}
		assertTrue(ServerTestSupport.query("select TAG from P_OBJECTS where CODE = 'lv.LeaveManager'").toString().contains("class LeaveManager extends ProcessManager"));
		// the skeleton runs as it is: its page shows the first state with the button of its transition
		long page2 = ((Number) ServerTestSupport.query("select ID from P_PAGES where CODE = 'lv.page'")).longValue();
		// lv.page also exists as a P_PAGES row. For id=1 it must render a form with one submit
		// button named HTransition_granted.
		assertEquals("<form method=\"post\"><input type=\"submit\" id=\"HTransition_granted\" name=\"HTransition_granted\" value=\"granted\" class=\"HButton\" >\n</form>",
				get(page2, "id=1"));
	}

	@Test
	public void hetmanConvertsUml() throws Exception {
		// One state machine: an initial pseudostate, states planned and done, and a final state.
		// Its transitions run initial to planned, planned to done (named finish), and done to
		// final.
		String uml = "<xmi:XMI xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" xmlns:uml=\"http://www.omg.org/spec/UML/20131001\">"
				+ "<uml:Model name=\"m\"><packagedElement xmi:type=\"uml:StateMachine\" xmi:id=\"sm\" name=\"trip\"><region xmi:id=\"r\">"
				+ "<subvertex xmi:type=\"uml:Pseudostate\" xmi:id=\"i\"/><subvertex xmi:type=\"uml:State\" xmi:id=\"a\" name=\"planned\"/>"
				+ "<subvertex xmi:type=\"uml:State\" xmi:id=\"b\" name=\"done\"/><subvertex xmi:type=\"uml:FinalState\" xmi:id=\"f\"/>"
				+ "<transition xmi:id=\"t1\" source=\"i\" target=\"a\"/><transition xmi:id=\"t2\" source=\"a\" target=\"b\" name=\"finish\"/>"
				+ "<transition xmi:id=\"t3\" source=\"b\" target=\"f\"/></region></packagedElement></uml:Model></xmi:XMI>";
		long page = ServerTestSupport.addPage("wf_uml", 101, "print palio.Groovy.module('hetman').fromUML('trip', 'tr', 'tr.Manager', palio.modules.Palio.getParam('uml'))", false);
		// Whitespace between tags is removed so the checks do not depend on indentation.
		String definition = get(page, "uml=" + java.net.URLEncoder.encode(uml, "UTF-8")).replaceAll(">\\s+<", "><");
		assertTrue(definition, definition.contains("name=\"trip\"") && definition.contains("prefix=\"tr\"") && definition.contains("manager=\"tr.Manager\""));
		// The state reached from the initial pseudostate becomes first, and the one leading to the
		// final state becomes last with an empty transitions element. The transition's name
		// becomes its label, and neither pseudostate appears as a state.
		assertTrue(definition, definition.contains("<states><state id=\"planned\" first=\"true\"><transitions><transition destination=\"done\" label=\"finish\"/></transitions></state>"
				+ "<state id=\"done\" last=\"true\"><transitions/></state></states></process>"));
	}

	@Test
	public void procProcessRunsFromAPage() throws Exception {
		// Record 7 starts at state number 1 with amount 0.
		ServerTestSupport.sql("create table PR_DOC (ID bigint primary key, STATE_NR bigint, AMOUNT bigint, APPROVED_BY varchar(20))",
				"insert into PR_DOC values (7, 1, 0, null)");
		ServerTestSupport.script("proc");
		String doc = "def c = palio.Groovy.current(); " + SQL;
		// the state object reads (and after a transition writes) the record's state; the on-transition object is condition and action
		object("proc_state", 101, doc + "if (args[2] != null) sql.write('update PR_DOC set STATE_NR=? where ID=?', [args[2], args[0]] as Object[])\n"
				+ "c.setGlobalParam('ProcessExecutionStateNr', sql.readLine('select STATE_NR from PR_DOC where ID=?', [args[0]] as Object[])[0])");
		// proc_check gets the record ID as args[1]. With AMOUNT > 0 it sets the approver and an
		// info text. Otherwise it nulls ProcessExecutionTransitionSuccessful and gives the reason,
		// and the run below shows the state staying at 1.
		object("proc_check", 101, doc + "if (sql.readLine('select AMOUNT from PR_DOC where ID=?', [args[1]] as Object[])[0] > 0) {\n"
				+ "  sql.write(\"update PR_DOC set APPROVED_BY='boss' where ID=?\", [args[1]] as Object[]); c.setGlobalParam('ProcessExecutionTransitionInfo', 'approved')\n"
				+ "} else { c.setGlobalParam('ProcessExecutionTransitionSuccessful', null); c.setGlobalParam('ProcessExecutionTransitionInfo', 'amount missing') }");
		// proc_show prints the state number from args[3] and the info from args[4] when set;
		// proc_error prints args[2].
		object("proc_show", 101, "print 'state ' + args[3] + (args[4] ? ' ' + args[4] : '')");
		object("proc_error", 101, "print 'error ' + args[2]");
		// Builds process 'order' with the state and error objects and three unprotected states
		// numbered 1 to 3, each shown by a proc_show job. Transition 1 to 2, approve, is
		// unprotected and uses proc_check; 2 to 3, archive, is not marked unprotected. It prints
		// the process and transition IDs and the result of createOrReplaceHtmlInterface, run
		// inside an SQL transaction.
		long setup = ServerTestSupport.addPage("proc_setup", 101, String.join("\n", "def p = palio.Groovy.module('proc')",
				"def code = { palio.Groovy.instance().getElementByCodeCache().getObject(it) }",
				"def job = { name -> def o = p.addObject(name); p.addObjectsAssociation(o, code(name)); o }",
				"def id = p.addProcess('order')", "p.setProcessStateObject(id, code('proc_state')); p.setProcessErrorObject(id, code('proc_error'))",
				"def s = (1..3).collect { def st = p.addState(id, 'state' + it, it as Long); p.setStateNotProtected(st, true); p.setStatePresentationObject(st, job('proc_show')); st }",
				"def t1 = p.addTransition(s[0], s[1], 'approve'); p.setTransitionNotProtected(t1, true); p.setTransitionOnTransitionObject(t1, job('proc_check'))",
				"def t2 = p.addTransition(s[1], s[2], 'archive')",
				"def sql = palio.Groovy.module('sql'); sql.transactionStart()",
				"try { print \"$id $t1 $t2 \" + p.createOrReplaceHtmlInterface() } finally { sql.transactionStop() }"), false);
		// The output splits on spaces into process ID, t1 ID, t2 ID and the interface result,
		// which must be 'ok'.
		String[] ids = get(setup, null).split(" ");
		assertEquals("ok", ids[3]);
		// The fixed page ID 90003 is requested directly, and its body must be exactly this
		// heading.
		assertEquals("<h1>Process engine 1.1.18</h1>", get(90003, null));
		long run = ServerTestSupport.addPage("proc_run", 101,
				"palio.Groovy.module('proc').executeProcess(palio.modules.Palio.getLongParam('pid'), palio.modules.Palio.getLongParam('id'), null)", false);
		String process = "pid=" + ids[0] + "&id=7";
		// With no transition parameter the record's state 1 is shown.
		assertEquals("state 1", get(run, process));
		// _ActionTransition=<t1> requests approve. With AMOUNT 0 the check refuses and the state
		// stays 1 with the reason.
		assertEquals("state 1 amount missing", get(run, process + "&_ActionTransition=" + ids[1]));
		ServerTestSupport.sql("update PR_DOC set AMOUNT = 5");
		// The other parameter form, _ActionTransition<t1>=Go, is accepted too. With AMOUNT 5 the
		// record moves to state 2 with the info text.
		assertEquals("state 2 approved", get(run, process + "&_ActionTransition" + ids[1] + "=Go"));
		assertEquals("boss", ServerTestSupport.query("select APPROVED_BY from PR_DOC where ID = 7"));
		// t2 was not marked unprotected. Requesting it prints the error object's output with 102,
		// and STATE_NR stays 2.
		assertEquals("error 102", get(run, process + "&_ActionTransition=" + ids[2]));
		assertEquals(2L, ServerTestSupport.query("select STATE_NR from PR_DOC where ID = 7"));
	}
}
