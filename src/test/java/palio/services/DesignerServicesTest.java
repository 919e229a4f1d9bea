/*
 * Checks that edits made through the designer's transaction context show up in the running
 * instance's pages and database, and that portal export and import round-trip. designer() opens a
 * new TransactionContext over the instance's designer connectable, and page(long) fetches a page
 * body through its checksummed address. ServerTestSupport.addPage takes the object ID and then the
 * page ID from one counter, so a page's body object is always page - 1. The export/import tests
 * rewrite P_OBJECTS directly and expect the import to restore the exported text.
 */
package palio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;
import palio.services.portal.exporting.PortalExport;
import palio.services.portal.importing.PortalImport;
import palio.services.portal.importing.PortalImportOptions;
import palio.test.ServerTestSupport;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;

/** Designer edits through the designer database context, portal export / import. */
public class DesignerServicesTest {

	/**
	 * Set once in start and shared by every test in the class.
	 */
	private static Instance instance;

	@BeforeClass
	public static void start() throws Exception {
		instance = ServerTestSupport.start();
	}

	/** What palio.designer-sql serves: a transaction over the designer's context of the instance. */
	private static TransactionContext designer() {
		// Each call opens a new transaction; callers commit it and, in most tests, dispose it.
		return new TransactionContext(DesignerServices.getPalioDesignerServer(instance).getDesignerConnectable());
	}

	private static String page(long page) throws Exception {
		return ServerTestSupport.get(ServerTestSupport.pageUrl(page, null)).body;
	}

	@Test
	public void designerEditIsServedAtOnce() throws Exception {
		long page = ServerTestSupport.addPage("services_edit", 201, "old text", false);
		assertEquals("old text", page(page));
		TransactionContext transaction = designer();
		ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
		transaction.addEditableContextListener(errors);
		// page - 1 is the page's body object, as ServerTestSupport.addPage allocates it.
		OmeaObject tag = transaction.getEditable(PalioMetaData.objectTags().getObjectId(page - 1));
		// A Long for "content" is reported to the listener rather than thrown, so the String set
		// next still goes through.
		tag.setAttribute("content", 42L);
		assertNotNull("a wrong value is reported", errors.getLastError());
		tag.setAttribute("content", "new text");
		// No cache clearing follows the commit, yet both the served page and the TAG column
		// already hold the new text.
		transaction.commit();
		transaction.dispose();
		assertEquals("new text", page(page));
		assertEquals("new text", ServerTestSupport.query("select TAG from P_OBJECTS where ID = ?", page - 1));
	}

	@Test
	public void newObjectAndPageThroughTheContext() throws Exception {
		TransactionContext transaction = designer();
		// The new object is created in the pool of all objects and made permanent so that commit
		// stores it.
		OmeaObject object = transaction.newTransitoryObject(torn.omea.framework.queries.Queries.all(PalioMetaData.objects()));
		object.makePermanent();
		object.setAttribute("code", "services_new_body");
		object.setReference("object-type", PalioMetaData.objectTypes().getObjectId(201L));
		transaction.safepoint();
		// The tag is looked up by the key of the new object's SimplePool.Id, after the safepoint
		// and before commit.
		transaction.getEditable(PalioMetaData.objectTags().getObjectId(((torn.omea.framework.core.std.SimplePool.Id) object.getId()).getKey()))
				.setAttribute("content", "created by the designer");
		OmeaObject page = transaction.newTransitoryObject(torn.omea.framework.queries.Queries.all(PalioMetaData.pages()));
		page.makePermanent();
		page.setAttribute("code", "services_new");
		// The page's body reference points at the object created above.
		page.setReference("body", object.getId());
		transaction.commit();
		transaction.dispose();
		// The page ID is taken from the key of its SimplePool.Id once the transaction is
		// committed.
		long pageId = (Long) ((torn.omea.framework.core.std.SimplePool.Id) page.getId()).getKey();
		assertEquals("created by the designer", page(pageId));
	}

	@Test
	public void globalParameterChangeIsSeen() throws Exception {
		ServerTestSupport.sql("insert into P_GLOBAL_PARAMS (NAME, VALUE) values ('services_param', 'before')");
		long page = ServerTestSupport.addPage("services_global", 1, "$global.get(\"services_param\")", false);
		assertEquals("before", page(page).trim());
		TransactionContext transaction = designer();
		// A global parameter is addressed by its name. This transaction is committed but not
		// disposed.
		transaction.getEditable(PalioMetaData.globals().getObjectId("services_param")).setAttribute("value", "after");
		transaction.commit();
		// The next request already sees the committed value.
		assertEquals("after", page(page).trim());
	}

	@Test
	public void exportedPortalImportsIntoEmptiedTables() throws Throwable {
		long page = ServerTestSupport.addPage("services_exported", 201, "exported <text> & more", false);
		ServerTestSupport.sql("delete from P_TASKS"); // scheduled tasks would hold the objects the import drops
		File zip = File.createTempFile("services_", ".zip");
		zip.deleteOnExit();
		// The whole portal is exported with the last argument false; exportByCodesImportsBack
		// passes true.
		PortalExport.doExport(DesignerServices.getPalioDesignerServer(instance), zip, null, null, false);
		// This page is added after the export, so the zip does not contain it.
		long later = ServerTestSupport.addPage("services_later", 201, "not exported", false);
		ServerTestSupport.sql("update P_OBJECTS set TAG = 'changed' where ID = " + (page - 1));

		PortalImportOptions options = new PortalImportOptions();
		// DROP_INSERT for pages and objects removes rows missing from the zip. As a result the
		// later page's row is gone and its address returns 404.
		options.setOptionsFor(PalioMetaData.pages(), PortalImportOptions.MergeOption.DROP_INSERT);
		options.setOptionsFor(PalioMetaData.objects(), PortalImportOptions.MergeOption.DROP_INSERT);
		PortalImport.doImport(instance, zip, options);

		assertEquals("exported <text> & more", page(page));
		assertEquals(0L, ServerTestSupport.query("select count(*) from P_PAGES where ID = ?", later));
		assertEquals(404, ServerTestSupport.get(ServerTestSupport.pageUrl(later, null)).status);
	}

	@Test
	public void exportByCodesImportsBack() throws Throwable {
		long page = ServerTestSupport.addPage("services_codes", 201, "by codes", false);
		File zip = File.createTempFile("services_codes", ".zip");
		zip.deleteOnExit();
		PortalExport.doExport(DesignerServices.getPalioDesignerServer(instance), zip, null, null, true);
		ServerTestSupport.sql("update P_OBJECTS set TAG = 'changed' where ID = " + (page - 1));
		// Default options are enough to restore the changed TAG from the zip.
		PortalImport.doImport(instance, zip, new PortalImportOptions());
		assertEquals("by codes", page(page));
	}

	@Test(expected = OmeaException.class)
	public void missingObjectIsAnError() throws Exception {
		// No object has ID -5, so getEditable throws OmeaException.
		designer().getEditable(PalioMetaData.objects().getObjectId(-5L));
	}
}
