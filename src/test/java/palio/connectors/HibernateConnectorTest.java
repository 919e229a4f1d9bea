/*
 * Runs a HibernateConnector on PostgreSQL. A Groovy page persists and lists an annotated Note
 * entity through a GenericHibernateDAO subclass, and the stored row is then checked with SQL. A
 * second page asks the $hibernate module for a session on a connector that is not a Hibernate one
 * and expects the refusal message.
 */
package palio.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.junit.Test;

import palio.test.ServerTestSupport;
import palio.test.ServerTestSupport.Response;

/** HibernateConnector (annotated class, hbm2ddl on PostgreSQL), GenericHibernateDAO and the $hibernate module. */
public class HibernateConnectorTest {

	/**
	 * The entity is mapped to table HIB_NOTES. Its class name is given fully qualified inside the
	 * Groovy page, so it has to stay a public static nested class.
	 */
	@Entity
	@Table(name = "HIB_NOTES")
	public static class Note {
		/**
		 * The id is generated by Hibernate, so the page creates a Note with its text only.
		 */
		@Id
		@GeneratedValue
		public Long id;
		public String text;
	}

	@Test
	public void persistAndReadThroughDao() throws Exception {
		ServerTestSupport.start();
		// The page declares a DAO subclass for Note, opens a transaction on the "hibernate"
		// connector's current session, persists one note, prints every note's text and commits.
		long page = ServerTestSupport.addPage("hibernate_dao", 101,
				"class NoteDao extends palio.connectors.hibernate.GenericHibernateDAO<palio.connectors.HibernateConnectorTest.Note, Long> {}\n"
				+ "def session = palio.Groovy.module('hibernate').getCurrentSession('hibernate')\n"
				+ "def tx = session.beginTransaction()\n"
				+ "def dao = new NoteDao(); dao.setSession(session)\n"
				+ "dao.persist(new palio.connectors.HibernateConnectorTest.Note(text: 'hello'))\n"
				+ "print 'notes=' + dao.getAll().collect { it.text }\n"
				+ "tx.commit()", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		assertEquals(response.toString(), "notes=[hello]", response.body.trim());
		// The row is read back with plain SQL after the page has committed, which shows the insert
		// reached the database.
		assertEquals("hello", ServerTestSupport.query("select text from HIB_NOTES"));
	}

	@Test
	public void otherConnectorIsRefused() throws Exception {
		ServerTestSupport.start();
		long page = ServerTestSupport.addPage("hibernate_refused", 1, "$hibernate.getCurrentSession(\"generic\")", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, null));
		// The "generic" connector is not a Hibernate connector, so getCurrentSession refuses it by
		// name.
		assertTrue(response.body, response.body.contains("Invalid connector type for name generic"));
	}
}
