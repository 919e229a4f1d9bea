/*
 * Clears portal tables before an import with one delete per table, each run only when the merge
 * option of the matching pool calls for deleting. All deletes share one SQL transaction, which is
 * committed at the end and stopped in every case.
 */
package palio.services.portal.importing;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.SQLTransaction;
import palio.services.designer.PalioMetaData;

public class PortalImportDeletes
{
	/**
	 * Deletes run in a fixed order: tasks before task groups, assignment tables before roles,
	 * privileges and pages, and objects and media before mime types and folders.
	 */
	public static void doReset(SQLConnector connector, PortalImportOptions importOptions) throws PalioException
	{
		// deleting all previous data
		SQLTransaction palioTransaction = SQLTransaction.start();
		try
		{
			palioTransaction.addConnector(connector);

			// portal tasks management
			deleteTable(connector, "P_TASKS", "tasks", importOptions.getOptionsFor(PalioMetaData.tasks()));
			deleteTable(connector, "P_TASK_GROUPS", "tasks groups", importOptions.getOptionsFor(PalioMetaData.tasksGroups()));

			// portal roles & users management
			deleteTable(connector, "P_PRIVS_ROLES", "priviledges to roles assignations", importOptions.getOptionsFor(PalioMetaData.privsRoles()));

			// portal page management
			deleteTable(connector, "P_PAGES_PRIVS", "priviledges to pages assignations", importOptions.getOptionsFor(PalioMetaData.pagesPrivs()));
			// This table follows the roles option, so it is cleared exactly when P_ROLES is.
			deleteTable(connector, "P_USERS_ROLES_REGIONS", "roles to users and regions assignations", importOptions.getOptionsFor(PalioMetaData.roles()));
			deleteTable(connector, "P_ROLES", "roles", importOptions.getOptionsFor(PalioMetaData.roles()));
			deleteTable(connector, "P_PRIVS", "priviledges", importOptions.getOptionsFor(PalioMetaData.privs()));
			deleteTable(connector, "P_PAGES", "pages", importOptions.getOptionsFor(PalioMetaData.pages()));

			// portal objects management
			deleteTable(connector, "P_OBJECTS", "objects", importOptions.getOptionsFor(PalioMetaData.objects()));
			deleteTable(connector, "P_MEDIA", "multimedia objects", importOptions.getOptionsFor(PalioMetaData.media()));
			deleteTable(connector, "P_MIME_TYPES", "mime types", importOptions.getOptionsFor(PalioMetaData.mimeTypes()));
			deleteTable(connector, "P_TREE_TYPES", "folders", importOptions.getOptionsFor(PalioMetaData.types()));

			// portal global parameters
			deleteTable(connector, "P_GLOBAL_PARAMS", "global parameters", importOptions.getOptionsFor(PalioMetaData.globals()));

			palioTransaction.commit();
		}
		finally
		{
			SQLTransaction.stop();
		}
	}

	private static void deleteTable(SQLConnector connector, String tableName, String description, PortalImportOptions.MergeOption mergeOption) throws PalioException
	{
		// An option that is not deleting leaves the table's existing rows in place.
		if (!mergeOption.isDeleting()) return;
		try
		{
			connector.write("delete from " + tableName);
		}
		catch (PalioException e)
		{
			// The failure is rethrown with the readable description and the table name, and the
			// database error is kept as the cause.
			throw new PalioException(
					"Cannot delete " + description + ". Please check your database structure if there is external data referencing table " + tableName, e);
		}
	}
}
