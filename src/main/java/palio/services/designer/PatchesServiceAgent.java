/*
 * Serves the designer's patch commands, chosen by the operation name in the first element of the
 * request array. A patch is a DS_PATCHES row that counts as open while END_DATE is null. Open,
 * reopen and close check parent and child rows before changing it, and each DS_USERS row records
 * the user's current patch. Closing starts a background thread that exports the patch's changed
 * elements and, in one transaction, stores that export as CONTENT and sets END_DATE. Download
 * sends the stored bytes, but only for closed patches. Open, reopen and a finished close each post
 * a notice to the designer server.
 */
package palio.services.designer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.util.Collections;
import java.util.LinkedList;
import java.util.logging.Level;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.services.DesignerHistory;
import palio.services.portal.exporting.PortalExport;
import palio.services.portal.exporting.PortalExportDelegate;
import palio.services.users.DesignerUser;
import palio.util.FileStorage;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.DownloadFileProtocole;
import torn.omea.net.ServerUtils;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;
import torn.omea.utils.Threads;

public class PatchesServiceAgent implements ServiceAgent
{
	private final Instance instance;

	public PatchesServiceAgent(Instance instance)
	{
		this.instance = instance;
	}

	public void removeNotificationListener(User user)
	{
	}

	public void addNotificationListener(User user)
	{
	}

	public void handleCall(Object request, Call call) throws OmeaException
	{
		// The request is cast to Object[] without a check; the elements after the operation name
		// depend on the operation.
		String operationType = (String) ((Object[])request)[0];
		if (operationType.equals("OPEN"))
		{
			Long parentId = (Long) ((Object[])request)[1];
			String name = (String) ((Object[])request)[2];
			String description = (String) ((Object[])request)[3];
			try
			{
				openPatch(parentId, name, description);
				call.say(CallParts.CONFIRMATION);
			} catch(PalioException e)
			{
				call.say(e.createTransportableException());
			}
		}
		else if (operationType.equals("CLOSE"))
		{
			Long id = (Long) ((Object[])request)[1];
			try
			{
				closePatch(id);
				call.say(CallParts.CONFIRMATION);
			} catch(PalioException e)
			{
				call.say(e.createTransportableException());
			}
		}
		else if (operationType.equals("REOPEN"))
		{
			Long id = (Long) ((Object[])request)[1];
			try
			{
				reopenPatch(id);
				call.say(CallParts.CONFIRMATION);
			} catch(PalioException e)
			{
				call.say(e.createTransportableException());
			}
		}
		else if (operationType.equals("GET"))
		{
			try
			{
				call.say(getCurrentPatch());
			} catch(PalioException e)
			{
				call.say(e.createTransportableException());
			}
		}
		else if (operationType.equals("SET"))
		{
			Long id = (Long) ((Object[])request)[1];
			try
			{
				switchToAnotherPatch(id);
				call.say(CallParts.CONFIRMATION);
			} catch(PalioException e)
			{
				call.say(e.createTransportableException());
			}
		}
		else if (operationType.equals("DOWNLOAD"))
		{
			Long patchId = (Long) ((Object[])request)[1];
			// sendPatch sends its own replies, error replies included, so this branch adds no
			// confirmation.
			sendPatch(call, patchId);
		}
		else
			call.say(new PalioException("Unknown operation type: " + operationType));
	}

	private void sendPatch(Call call, Long patchId) throws OmeaIOException
	{
		SQLConnector connector = (SQLConnector) instance.getPalioConnector();
		Object[] row;
		try
		{
			row = connector.readLine("select CONTENT, END_DATE from DS_PATCHES where ID = " + patchId);
			if(row == null)
				throw new PalioException("There is no patch with id = " + patchId);
			// END_DATE is written in the same transaction as CONTENT, so a null END_DATE means
			// there are no finished bytes to send yet.
			if(row[1] == null)
				throw new PalioException("This patch is not completed (id = " + patchId + ')');
		} catch(PalioException e)
		{
			call.say(e.createTransportableException());
			return;
		}
		ByteArrayInputStream source = new ByteArrayInputStream((byte[])row[0]);
		// The byte count is sent before the stream so the receiver knows how much data follows.
		call.say(((byte[])row[0]).length);
		DownloadFileProtocole.sendFile(source, call);
	}

	private Long getCurrentPatch() throws PalioException
	{
		User user = ServerUtils.getUser();
		if(user instanceof DesignerUser)
		{
			SQLConnector connector = (SQLConnector) instance.getPalioConnector();
			Object[] row = connector.readLine("select current_patch_id from DS_USERS where id = " + ((DesignerUser)user).getId());
			if(row == null)
				throw new PalioException("Critical: Not found DS_USERS row for logged designer user");
			// A user with no current patch gets null back rather than an error.
			return (Long) row[0];
		}
		else
			throw new PalioException("Operation not associated with logged designer user");
	}

	private void switchToAnotherPatch(Long patchId) throws PalioException
	{
		User user = ServerUtils.getUser();
		if(user instanceof DesignerUser)
		{
			SQLConnector connector = (SQLConnector) instance.getPalioConnector();
			// The current patch is stored per designer user, and the same check on the user type
			// as in getCurrentPatch applies.
			connector.write("update DS_USERS set current_patch_id = ? where id = ?", new Object[]{patchId, ((DesignerUser)user).getId()});
		}
		else
			throw new PalioException("Operation not associated with logged designer user");
	}

	private void openPatch(Long parentId, String name, String description) throws PalioException
	{
		SQLConnector connector = (SQLConnector) instance.getPalioConnector();
		if(parentId != null)
		{
			// A subpatch may be added only under a parent that exists and is still open.
			Object[] row = connector.readLine("select END_DATE from DS_PATCHES where id = " + parentId);
			if(row == null)
				throw new PalioException("There is no parent patch with id = " + parentId);
			if(row[0] != null)
				throw new PalioException("Cannot add subpatch to the close one (id = " + parentId + ')');
		}
		Long id = connector.getSequence("DS_PATCHES_S");
		// end_date is inserted as null, so the new patch starts open.
		connector.write("insert into DS_PATCHES(id, parent_id, start_date, end_date, name, description) values (?, ?, ?, null, ?, ?)",
						new Object[]{id, parentId, new java.sql.Date(System.currentTimeMillis()), name, description});
		// The new patch's object id goes in the first argument of the notice, while reopen and
		// close pass it in the second.
		DesignerServices.getPalioDesignerServer(instance).createExternalTransactionNotice(Collections.singleton(PalioMetaData.patches().getObjectId(id)), null, null).confirmNoticeDelivered();
	}

	private void reopenPatch(Long id) throws PalioException
	{
		SQLConnector connector = (SQLConnector) instance.getPalioConnector();
		Object[] row = connector.readLine("select END_DATE, PARENT_ID from DS_PATCHES where ID = " + id);
		if(row == null)
			throw new PalioException("There is no patch with id = " + id);
		// Only a closed patch, one with a non-null END_DATE, can be reopened.
		if(row[0] == null)
			throw new PalioException("Patch is already open (id = " + id + ')');
		Long parentId = (Long) row[1];
		// The parent must be open, so an open patch never sits under a closed parent.
		if(parentId != null)
		{
			row = connector.readLine("select END_DATE from DS_PATCHES where id = " + parentId);
			if(row == null)
				throw new PalioException("There is no parent patch with id = " + parentId);
			if(row[0] != null)
				throw new PalioException("Cannot reopen patch, beacause parent patch is closed (id = " + parentId + ')');
		}
		connector.write("update DS_PATCHES set END_DATE = null where ID = ?", new Object[]{id});
		DesignerServices.getPalioDesignerServer(instance).createExternalTransactionNotice(null, Collections.singleton(PalioMetaData.patches().getObjectId(id)), null).confirmNoticeDelivered();
	}

	private void closePatch(final Long id) throws PalioException
	{
		final SQLConnector connector = (SQLConnector) instance.getPalioConnector();
		Object[] row = connector.readLine("select END_DATE from DS_PATCHES where ID = " + id);
		if(row == null)
			throw new PalioException("There is no patch with id = " + id);
		if(row[0] != null)
			throw new PalioException("Patch is already closed (id = " + id + ')');
		// Only direct children are checked. A closed child can have no open children under it,
		// because closing that child already required them to be closed.
		LinkedList<Object[]> result = connector.read("select ID, END_DATE from DS_PATCHES where PARENT_ID = " + id);
		for(Object[] child : result)
			if(child[1] == null)
				throw new PalioException("There is open subpatch with id = " + child[0]);

		// The caller's Current is captured here and set again inside the worker, since the export
		// runs on a new thread.
		final Current masterCurrent = Instance.getCurrent();
		// The handler sends its confirmation once the thread starts, before the export ends. If
		// the export fails, it is only logged and END_DATE stays null, so the patch remains open.
		Threads.startAsynchronous("evvoTix - " + instance.getName() + " - jDesigner - Closing patch " + id,
									false, new Runnable()
		{
			public void run()
			{
				Instance.setCurrent(masterCurrent);
				try
				{
					PortalExportDelegate diff = DesignerHistory.getPatchedElements(instance, id);
					// The export of the patch's changed elements is written to a file, read fully
					// into memory, and then deleted in the finally block below.
					File target = PortalExport.doExport(DesignerServices.getPalioDesignerServer(instance), instance.getName(), diff);
					try
					{
						InputStream stream = new BufferedInputStream(new FileInputStream(target), 8192);
						try
						{
							byte[] data = FileStorage.readBytes(stream);
							try
							{
								// CONTENT and END_DATE change together; on any failure both roll
								// back, leaving the patch open with no stored content.
								connector.transactionStart();
								// Oracle needs the LOB written through a locked select
								if (connector.getType() == SQLConnector.ORACLE)
								{
									connector.writeLob("select CONTENT from DS_PATCHES where ID = " + id + " for update", data);
								}
								else
								{
									connector.write("update DS_PATCHES set CONTENT = ? where ID = ?", new Object[]{data, id});
								}
								connector.write("update DS_PATCHES set END_DATE = ? where ID = ?", new Object[]{new java.sql.Date(System.currentTimeMillis()), id});
								connector.commit();
								connector.transactionStop();
							}
							catch(Throwable ex)
							{
								connector.rollback();
								connector.transactionStop();
								// The rethrown exception reaches the outer catch and is logged,
								// and the finally blocks still close the stream and delete the
								// file.
								throw PalioException.putException(ex);
							}
						}
						finally
						{
							stream.close();
						}
					}
					finally
					{
						//noinspection ResultOfMethodCallIgnored
						target.delete();
					}
					// The notice is posted only after the commit succeeds.
					DesignerServices.getPalioDesignerServer(instance).createExternalTransactionNotice(null, Collections.singleton(PalioMetaData.patches().getObjectId(id)), null).confirmNoticeDelivered();
				}
				catch(Throwable e)
				{
					Logger.getDesignerLogger().log(Level.SEVERE, "Cannot close patch with id = " + id, e);
				}
			}
		});
	}
}
