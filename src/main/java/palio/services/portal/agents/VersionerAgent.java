/*
 * Builds, removes, imports and serves versioner files for one portal instance in answer to Omea
 * network calls. handleCall reads a command string from element 0 of an Object[] request and
 * dispatches on it. Creating and executing a file are wrapped as DesignerAdministrationProcess
 * threads handed to the instance's InstanceAdministrator, while drop and download run inside the
 * call. Each request holds this agent's monitor and the administrator's monitor, and first asks
 * the administrator whether a process may start. Version, file and content records come from the
 * designer's versioner context, or from instance.getVersionerSource() when an execute or download
 * asks for the source.
 */
package palio.services.portal.agents;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import palio.Instance;
import palio.PalioException;
import palio.resources.PResources;
import palio.services.DesignerAdministrationProcess;
import palio.services.DesignerHistory;
import palio.services.InstanceAdministrator;
import palio.services.designer.DesignerServices;
import palio.services.portal.exporting.PortalExport;
import palio.services.portal.exporting.PortalExportDelegate;
import palio.services.portal.importing.PortalImport;
import palio.services.portal.importing.PortalImportOptions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.DownloadFileProtocole;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class VersionerAgent implements ServiceAgent {

    /**
     * The name of service, this agent acts for.
     */
    private final String service;

    /**
     * The server.
     */
    private final Server server;

    /**
     * The instance.
     */
    private final Instance instance;

    /**
     * Creates a new <code>VersionerAgent</code>.
     */
    public VersionerAgent(Instance pinstance, Server pserver, String pservice) {
        instance = pinstance;
        server = pserver;
        service = pservice;
    }

    public void removeNotificationListener(User puser) {
    }

    public void addNotificationListener(User puser) {
    }

    /**
     * Later request elements are Long ids or an option array, cast as each command needs. Every
     * reply goes back through pcall.say: a confirmation, a PalioException, or the download length
     * and stream. Only PalioException is turned into a reply here; OmeaException goes to the
     * caller.
     */
    public synchronized void handleCall(
            Object prequest, final Call pcall) throws OmeaException
    {
        final InstanceAdministrator iadmin=InstanceAdministrator.
            getAdministrator(instance);
        // Other code that synchronizes on the same administrator cannot slip in between the
        // canStartProcess check and startProcess.
        synchronized(iadmin) {
            try {
                // The check also runs for drop and download. When it refuses, the exception is the
                // whole reply and no command runs.
                iadmin.canStartProcess();
            } catch(PalioException e) {
                pcall.say(e);
                return;
            }
            try {
                final Object[] request=(Object[])prequest;
                if ("palio.versioner-files.create".equals(request[0])) {
                    // request[1] is the version id and request[2] the previous version id. A null
                    // previous id gives a full version instead of an update file. The confirmation
                    // is sent once startProcess returns.
                    iadmin.startProcess(
                         dumpProcess((Long)request[1], (Long)request[2]),
                         pcall.getAuthorizedUser());
                    pcall.say(CallParts.CONFIRMATION);
                } else if ("palio.versioner-files.drop".equals(request[0])) {
                    // The drop runs at once in this call, not as a process; its failure arrives as
                    // OmeaException.
                    dropVersionFile((Long)request[1]);
                    pcall.say(CallParts.CONFIRMATION);
                } else if ("palio.versioner-files.execute".equals(request[0])) {
                    // request[1] is the file id and request[2] the options array. false means the
                    // bytes are read from the designer versioner context.
                    iadmin.startProcess(executeVersionFile(false,
                         (Long)request[1],
                         (Object[])request[2]),
                         pcall.getAuthorizedUser());
                    pcall.say(CallParts.CONFIRMATION);
                } else if ("palio.versioner-files.source-execute".equals(request[0])) {
                         // Same as execute, but true makes the process read the bytes from
                         // instance.getVersionerSource().
                         iadmin.startProcess(executeVersionFile(true,
                              (Long)request[1],
                              (Object[])request[2]),
                              pcall.getAuthorizedUser());
                         pcall.say(CallParts.CONFIRMATION);
                } else if ("DOWNLOAD".equals(request[0])) {
                    // Downloads get no confirmation; sendFile writes the whole reply itself.
                    sendFile(false, pcall, (Long)request[1]);
                } else if ("DOWNLOAD_SOURCE".equals(request[0])) {
                    sendFile(true, pcall, (Long)request[1]);
                } else {
                    pcall.say(new PalioException("Unknown request: " + request[0]));
                }
            } catch(PalioException e) {
                pcall.say(e);
            }
        } // synchronized
    } // handleCall

    /**
     * Builds, but does not start, a process that loads the "content" bytes stored under
     * pversionFileId and imports them with PortalImport.doImport. poptions is varargs, so the
     * Object[] from handleCall arrives as the option array itself.
     */
    private Thread executeVersionFile(final boolean pusedb, final Long pversionFileId,
        final Object ... poptions)
    {
        InstanceAdministrator iadmin=InstanceAdministrator.getAdministrator(
            instance);
        return iadmin.createProcess(
                       new DesignerAdministrationProcess(
                           "Version file execution",
                           server, service)
                    {
                        public Object performProcess() throws Throwable {
                            OmeaContext context;
                            if (pusedb) {
                                // Wykonuj z external database
                                context=instance.getVersionerSource();
                            } else {
                                // Wykonuj z paliodesignera
                                context=DesignerServices.getVersionerContext(
                                    instance);
                            }
                            // The file id is used as the contents key, because VersionerDatabase
                            // maps files and contents to the same DS_VERSION_FILES rows.
                            OmeaObject contentObject=context.get(
                                    VersionerMetaData.contents().getObjectId(pversionFileId));
                            byte[] bcontent=(byte[])contentObject.getAttribute("content");
                            // Wykonaj import
                            PortalImportOptions importOptions=new PortalImportOptions();
                            // The import options start from defaults, and only the options the
                            // caller passed are applied on top.
                            importOptions.importCompatibleOptions(poptions);
                            PortalImport.doImport(instance, bcontent, importOptions);
                            return CallParts.CONFIRMATION;
                        }
                    }
               );
    }

    /**
     * The process title depends only on whether a previous version id was given. The export, the
     * checks and the insert all run later, inside performProcess.
     */
    private Thread dumpProcess(final Long pversion, final Long ppreviousVersion) {
        InstanceAdministrator iadmin=InstanceAdministrator.getAdministrator(
            instance);
        return iadmin.createProcess(
                       new DesignerAdministrationProcess(
                           ppreviousVersion!=null?
                              "Update file creation" :
                              "Full version creation",
                           server, service)
                    {
                        public Object performProcess() throws Throwable {
                            // Returns the previous version's create-date, or null. With a date,
                            // only elements DesignerHistory reports as modified since then are
                            // exported. With null the delegate is null and the whole portal is
                            // exported.
                            Date pp=checkVersionDates(pversion, ppreviousVersion);
                            PortalExportDelegate delegate=(pp==null) ? null :
                                DesignerHistory.getModifiedElements(instance, pp);
                            // Export the portal, limited to modified elements for an update file
                            File dump=PortalExport.doExport(
                                DesignerServices.getPalioDesignerServer(instance),
                                instance.getName(), delegate
                            );
                            try {
                                // The checks run again after the export, because designer history
                                // may have gained rows while the export ran. A failure here stops
                                // the file from being stored.
                                checkVersionDates(pversion, ppreviousVersion);
                                createVersionFile(pversion, ppreviousVersion, dump);
                            } finally {
                                // The temporary dump is removed whether storing succeeded or not,
                                // and a failure to delete it is ignored.
                                try {
                                    dump.delete();
                                } catch(Exception e) {
                                    // nic
                                }
                            }
                            return CallParts.CONFIRMATION;
                        }
                    }
               );
    }

    /**
     * Reads the create-date of the version and of the optional previous version in one query,
     * telling the rows apart by key. It then rejects a pair whose dates are out of order, and any
     * version made before later designer changes. Example: version at 10:00 and previous at 09:00
     * returns 09:00; a previous version at 10:00 or later gives wrong-diff-version.
     */
    private Date checkVersionDates(Long pversion, Long ppreviousVersion) throws OmeaException, PalioException {
        Date pp=null;
        Date vdate=null;
        OmeaContext context=DesignerServices.getVersionerContext(instance);
        Query query;
        if (ppreviousVersion!=null) {
            ArrayList vlist=new ArrayList(2);
            vlist.add(VersionerMetaData.versions().getObjectId(pversion));
            vlist.add(VersionerMetaData.versions().getObjectId(ppreviousVersion));
            query=Queries.oneOf(vlist);
        } else {
            query=Queries.is(VersionerMetaData
                .versions().getObjectId(pversion));
        }
        QueryResult qresult=context.select(query);
        while (qresult.hasNext()) {
            OmeaObject version=qresult.next();
            SimplePool.Id id=(SimplePool.Id)version.getId();
            // If both ids are equal, every row matches pversion, so pp stays null and the check
            // below reports the previous version as missing.
            if (id.getKey().equals(pversion)) {
                vdate=(Date)version.getAttribute("create-date");;
            } else {
                pp=(Date)version.getAttribute("create-date");
            }
        }
        if (vdate==null) {
            throw new PalioException("There is no such version, id = "+pversion);
        }
        if (ppreviousVersion!=null && pp==null) {
            throw new PalioException("There is no such version, id = "+ppreviousVersion);
        }
        // Equal dates are rejected too; the update base must be strictly older than the target.
        if (pp!=null && pp.compareTo(vdate)>=0) {
            throw new PalioException(PResources.get("versioner/wrong-diff-version"));
        }
        // Sprawdz czy wszystkie zmiany do punktu wersji wykonane zostaly przez designera
        Object[] r=instance.getPalioConnector().readLine(
            "select count(*) from DS_HISTORY "
            +"where operation_date >= ?",
            new Object[] {new java.sql.Timestamp(vdate.getTime())});
        // The count is read as a Long from the first column. Any DS_HISTORY row with
        // operation_date at or after the version's create-date means later changes, so the version
        // is refused.
        if (((Long)r[0]).longValue()>0) {
            throw new PalioException(PResources.get("versioner/modifications"));
        }
        return pp;
    }

    /**
     * On lookup failure only the OmeaException is sent. On success the byte count is sent first,
     * then DownloadFileProtocole streams the bytes from memory.
     */
    private void sendFile(boolean pusedb, Call pcall, Long fid) throws OmeaIOException {
        byte[] bcontent;
        try {
            OmeaContext context;
            if (pusedb) {
                // Wykonuj z external database
                context=instance.getVersionerSource();
            } else {
                // Wykonuj z paliodesignera
                context=DesignerServices.getVersionerContext(instance);
            }
            OmeaObject file=context.get(
                    VersionerMetaData.contents().getObjectId(fid));
            bcontent=(byte[])file.getAttribute("content");
        } catch(OmeaException e) {
            pcall.say(e);
            return;
        }
        pcall.say(bcontent.length);
        DownloadFileProtocole.sendFile(
                new ByteArrayInputStream(bcontent), pcall);
    }

    /**
     * Makes the file record transitory inside a transaction and commits it. Any OmeaException
     * rolls the transaction back and is rethrown. The listener is always removed and the context
     * disposed.
     */
    private void dropVersionFile(Long number) throws OmeaException {
        TransactionContext tcontext = new TransactionContext(
            DesignerServices.getVersionerContext(instance));
        ErrorReportingEditableContextListener listener
              = new ErrorReportingEditableContextListener();
        tcontext.addEditableContextListener(listener);
        try {
            OmeaObject version=tcontext.getEditable(VersionerMetaData
                .files().getObjectId(number));
            version.makeTransitory();
            // Errors the context reports to the listener are not thrown by the calls themselves.
            // They are checked after the edit and again after commit, and rethrown here.
            if (listener.getLastError()!=null) {
                throw listener.getLastError();
            }
            tcontext.commit();
            if (listener.getLastError()!=null) {
                throw listener.getLastError();
            }
        } catch(OmeaException e) {
            tcontext.rollback();
            throw e;
        } finally {
            tcontext.removeEditableContextListener(listener);
            tcontext.dispose();
        }
    }

    /**
     * Reads the whole dump into an array sized by the file length cast to int. The loop stops when
     * the array is full or the stream ends. If the stream ends early, the remaining bytes stay
     * zero.
     */
    private void createVersionFile(Long version, Long ppreviousVersion, File dump) throws OmeaException, IOException {
        assert dump.isFile();
        byte[] fcontent=new byte[(int)dump.length()];
        int pos=0;
        InputStream is=new BufferedInputStream(new FileInputStream(dump), 8192);
        try {
            for (;;) {
                int len=fcontent.length-pos;
                if (len==0) break;
                int l=is.read(fcontent, pos, len);
                if (l==-1) break;
                pos+=l;
            } // for
        } finally {
            try {
                is.close();
            } catch(IOException e) {
                // nic
            }
        }
        TransactionContext tcontext = new TransactionContext(
            DesignerServices.getVersionerContext(instance));
        ErrorReportingEditableContextListener listener
              = new ErrorReportingEditableContextListener();
        tcontext.addEditableContextListener(listener);
        try {
            // Insert file part
            OmeaObject file=tcontext.newTransitoryObject(
                Queries.all(VersionerMetaData.getInstance().getPool("files"))
            );
            // The new "files" object is made permanent so it will be stored. It then gets its
            // version reference, its diff-version reference (null for a full version) and the
            // current time as its creation date.
            file.makePermanent();
            file.setReference("version", VersionerMetaData.
                versions().getObjectId(version));
            file.setReference("diff-version", (ppreviousVersion==null) ? null :
                VersionerMetaData.
                versions().getObjectId(ppreviousVersion));
            file.setAttribute("create-date", new Date());
            if (listener.getLastError()!=null) {
                throw listener.getLastError();
            }
            // The safepoint writes the file record first, so that its generated key can be read.
            // The content record with that same key is then fetched as editable and given the
            // bytes before the final commit.
            tcontext.safepoint();
            if (listener.getLastError()!=null) {
                throw listener.getLastError();
            }
            // Insert content into file
            Long fid=(Long)((SimplePool.Id)file.getId()).getKey();
            OmeaObject content=tcontext.getEditable(VersionerMetaData
                .contents().getObjectId(fid));
            content.setAttribute("content", fcontent);
            if (listener.getLastError()!=null) {
                throw listener.getLastError();
            }
            tcontext.commit();
            if (listener.getLastError()!=null) {
                throw listener.getLastError();
            }
        } catch(OmeaException e) {
            tcontext.rollback();
            throw e;
        } finally {
            tcontext.removeEditableContextListener(listener);
            tcontext.dispose();
        }
    }
}
