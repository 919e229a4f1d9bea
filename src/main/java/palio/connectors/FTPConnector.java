package palio.connectors;

import groovy.lang.Closure;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import palio.PalioException;

public class FTPConnector extends PooledConnector {
    /**
     * Default connection refresh interval
     */
	public static final int DEFAULT_REFRESH_INTERVAL=600000;
    /**
     * Servers host name
     */
    private final String host;
    /**
     * Servers connection port
     */
    private final int port;
    /**
     * Name of ftp user
     */
    private final String user;
    /**
     * Password of ftp user
     */
    private final String password;
    /**
     * Mode of the data transfer
     */
    private final String transferType;

    private final Integer timeout;


    /**
     * Type of file
     */
    public enum FileType {ASCII, EBCDIC, BINARY, LOCAL}

    protected static boolean acceptsURL(String URL) {
        return URL.startsWith("ftp://");
    }

    public FTPConnector(String url, Properties properties) {
        super(url, properties);
        String[] splitted = url.split("[:/]");
        host = splitted[3];
        port = splitted.length == 5 ? Integer.parseInt(splitted[4]) : FTP.DEFAULT_PORT;
        user = properties.getProperty("user");
        password = properties.getProperty("password");
        transferType = properties.getProperty("transferType");
        timeout = properties.containsKey("timeout") ? Integer.parseInt(properties.getProperty("timeout")) : null;
        // An interval left at 0 by the base class is replaced with 600000.
        if (refreshInterval==0) refreshInterval=DEFAULT_REFRESH_INTERVAL;
    }

    @Override
    protected PooledConnection newConnection(PooledConnection conn) throws PalioException {
        FTPClient ftp = new FTPClient();
        // Without a "timeout" property, the client's own default timeouts stay in effect. The
        // value is applied to connect, data and socket reads alike.
        if (timeout != null) {
            ftp.setConnectTimeout(timeout);
            ftp.setDataTimeout(timeout);
            ftp.setDefaultTimeout(timeout);
        }
        // Turns off the check that the data connection comes from the same host as the control
        // connection. Without this, servers behind NAT or proxies fail on transfers.
        ftp.setRemoteVerificationEnabled(false);
        ftp.setBufferSize(2048);

        try {
            // connecting to server
            log("Trying to connect...");

            ftp.connect(host, port);

            // extracting response code
            int reply = ftp.getReplyCode();

            // checking if we can login
            if (!FTPReply.isPositiveCompletion(reply)) {
                logError(ftp.getReplyString());
                ftp.disconnect();
                log(ftp.getReplyString());
                throw new PalioException("FTP server refused connection. " + ftp.getReplyString());
            } else {
                log(ftp.getReplyString());
            }
        } catch (IOException ex) {
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException f) {
                    //ignore
                }
            }
            logError("Could not connect to server", ex);
            throw new PalioException("Could not connect to server", ex);
        }

        try {
            // trying to login
            log("Trying to login...");
            if (!ftp.login(user, password)) {
                logError(ftp.getReplyString());
                ftp.logout();
                log(ftp.getReplyString());
                throw new PalioException("Could not login to server");
            } else {
                log(ftp.getReplyString());
                // setting transfer mode
                if ("ACTIVE".equals(transferType)) {
                    ftp.enterLocalActiveMode();
                    log(ftp.getReplyString());
                } else if ("PASSIVE".equals(transferType)) {
                    ftp.enterLocalPassiveMode();
                    log(ftp.getReplyString());
                }
            }
            // When a pooled wrapper is passed in, it is re-initialised with the fresh client, so
            // the pool keeps the same connection object. Otherwise a new wrapper is created.
            if (conn != null) {
                ((FTPConnection) conn).init(ftp);
                return conn;
            } else {
                return new FTPConnection(this).init(ftp);
            }


        } catch (IOException e) {
            throw getLogConfiguration().createException(e);
        }


    }

    /**
     * Keeps an idle control connection alive with a NOOP. A failed NOOP is only logged and does
     * not throw.
     */
    void refreshConnection(PooledConnection connection) throws Exception {
        logDebug("Trying to refresh...");
        FTPClient ftp = ((FTPConnection) connection).getClient();
        if (ftp.sendNoOp())
            logDebug("Refresh successful");
        else
            logError("Unable to refresh." + ftp.getReplyString());
    }

    /**
     * Retrieves file from server to local file system
     *
     * @param remotePath Path of remote file
     * @param localPath  Path of local file
     * @throws PalioException Thrown in case of errors during transfer
     */
    public void retriveFile(String remotePath, String localPath) throws PalioException {
        FTPConnection conn = null;
        BufferedOutputStream os = null;
        try {
            // getting connection
            conn = (FTPConnection) getConnection();
            // opening stream to file
            os = new BufferedOutputStream(new FileOutputStream(localPath));
            // retrieving file
            if (!conn.getClient().retrieveFile(remotePath, os))
                throw new PalioException("Error while retrieving file. " + conn.getClient().getReplyString());
        } catch (Exception ex) {
            // trying to reconnect
            conn = (FTPConnection) reconnect(conn, ex);
            // if it is connected
            try {
                if (conn != null) {
                    if (os != null) os.close();
                    // FileOutputStream truncates the file, so partial data from the first attempt
                    // is overwritten by the retry.
                    os = new BufferedOutputStream(new FileOutputStream(localPath));
                    if (!conn.getClient().retrieveFile(remotePath, os))
                        throw new PalioException("Error while retrieving file. " + conn.getClient().getReplyString());
                } else throw new PalioException("Reconnect failed");
            } catch (IOException ex1) {
                throw getLogConfiguration().createException(ex1);
            }
        } finally {
            try {
                if (os != null) os.close();
            } catch (IOException ex) {
                //ignoring
            }
            putConnection(conn);
        }
    }

    /**
     * Sotres file from local file system to FPT server
     *
     * @param remotePath     Path of the remote file
     * @param localPath      Path of the local file
     * @param remoteFileType File type (ASCII, EBCDIC, BINARY, LOCAL)
     * @throws PalioException Thrown in case of errors during transfer
     */
    public void storeFile(String remotePath, String localPath, FileType remoteFileType) throws PalioException {
        FTPConnection connection = null;
        int fileSize;
        BufferedInputStream is;
        // The local file is opened before a pooled connection is taken, so a missing local file
        // fails without touching the pool. The size is read here because it is sent in the ALLO
        // command.
        try {
            // fetching local file size and opening stream
            File file = new File(localPath);
            fileSize = (int) file.length();
            is = new BufferedInputStream(new FileInputStream(localPath));
        } catch (FileNotFoundException ex) {
            logError("Store file exception", ex);
            throw new PalioException(ex);
        }
        try {
            // getting connection from ftp server
            connection = (FTPConnection) getConnection();
            // storing file
            storeFileInternal(connection.getClient(), is, fileSize, remoteFileType, remotePath);
        } catch (FileNotFoundException ex) {
            throw getLogConfiguration().createException(ex);
        } catch (Exception ex) {
            // trying to reconnect to server
            connection = (FTPConnection) reconnect(connection, ex);
            // if it is connected
            try {
                if (connection != null) {
                    // The first attempt may have consumed part of the stream, so it is reopened
                    // from the start before the retry.
                    is.close();
                    is = new BufferedInputStream(new FileInputStream(localPath));
                    storeFileInternal(connection.getClient(), is, fileSize, remoteFileType, remotePath);
                } else
                    throw new PalioException("Reconnect failed");
            } catch (IOException ex1) {
                throw getLogConfiguration().createException(ex1);
            }
        } finally {
            try {
                is.close();
            } catch (IOException ex) {
                //ignoring
            }
            putConnection(connection);
        }
    }

    /**
     * Utility function for storing file on the server
     *
     * @param ftp        FTPClient object
     * @param is         Input stream
     * @param fileSize   Size of the file
     * @param fileType   Type of the file
     * @param remotePath Remote file name
     * @throws PalioException thrown in case of some problems with server
     * @throws IOException    thrown in case of errors while reading or writting
     */
    private void storeFileInternal(FTPClient ftp, InputStream is, int fileSize, FileType fileType, String remotePath)
            throws PalioException, IOException {
        // setting file type (ascii, binary and others)
        ftp.setFileType(getFileType(fileType));
        // checking if there is empty space on ftp server to store file

        if (ftp.allocate(fileSize)) {
            // storing file
            if (!ftp.storeFile(remotePath, is)) throw new PalioException("Error while storing file. " + ftp.getReplyString());
        } else
            throw new PalioException("Not enough free space on FTP Server");
    }

    /**
     * Return file type evaluated using to enum FileType
     *
     * @param fileType File type object passed as parameter
     * @return File type value
     * @throws PalioException Exception is thrown when fileType value is invalid
     */
    private int getFileType(FileType fileType) throws PalioException {
        // A null type means ASCII, which may translate line endings, so binary content needs
        // BINARY.
        if (fileType == null) return FTP.ASCII_FILE_TYPE; // defaulting to ASCII
        switch (fileType) {
            case ASCII:
                return FTP.ASCII_FILE_TYPE;
            case EBCDIC:
                return FTP.EBCDIC_FILE_TYPE;
            case BINARY:
                return FTP.BINARY_FILE_TYPE;
            case LOCAL:
                return FTP.LOCAL_FILE_TYPE;
            default:
                throw getLogConfiguration().createException(new IllegalArgumentException("Invalid file type"));
        }
    }

    /**
     * Utility function for listing FTP file objects using ftpclient
     *
     * @param client FTPClient object
     * @param remotePath   Path of the file to list. Can contain wilcards
     * @return Array of file names
     * @throws IOException exception throw in case of errors communicating with server
     */
    private static String[] listFilesInternal(FTPClient client, String remotePath) throws IOException {
        FTPFile[] files = client.listFiles(remotePath);
        String[] rslt = new String[files.length];
        for (int i = 0; i < rslt.length; i++) {
            rslt[i] = files[i].getName();
        }
        return rslt;
    }

    /**
     * Lists files on the server using specified mask (path)
     *
     * @param remotePath String representing the path (can include wilcards)
     * @param fullPath   if false return only file names, otherwise
     *                   filenames with absolute path
     * @return Array of Strings with filenames, or absolute paths
     * @throws PalioException thrown in case of some exception during communication with server
     */
    public String[] listFiles(String remotePath, Boolean fullPath) throws PalioException {
        String[] fileTable = null;
        FTPConnection conn = null;
        try {
            conn = (FTPConnection) getConnection();
            if (fullPath) {
                fileTable = conn.getClient().listNames(remotePath);
            } else {
                fileTable = listFilesInternal(conn.getClient(), remotePath);
            }
        } catch (Exception ex) {
            conn = (FTPConnection) reconnect(conn, ex);
            // if it is connected
            try {
                if (conn != null) {
                    if (fullPath) {
                        fileTable = conn.getClient().listNames(remotePath);
                    } else {
                        fileTable = listFilesInternal(conn.getClient(), remotePath);
                    }
                } else
                    throw new PalioException("Reconnect failed");
            } catch (IOException ex1) {
                throw getLogConfiguration().createException(ex1);
            }
        } finally {
            putConnection(conn);
        }
        // A null listing result becomes an empty array, so callers never receive null.
        return fileTable != null ? fileTable : new String[0];
    }

    /**
     * Deletes file on server
     *
     * @param remotePath Path of the file on server
     * @throws PalioException thrown in case of errors during communication with server
     */
    public void deleteFile(String remotePath) throws PalioException {
        FTPConnection conn = null;
        try {
            conn = (FTPConnection) getConnection();
            if (!conn.getClient().deleteFile(remotePath))
                throw new PalioException("Error while deleting file. " + conn.getClient().getReplyString());
        } catch (Exception ex) {
            conn = (FTPConnection) reconnect(conn, ex);
            // if it is connected
            try {
                if (conn != null) {
                    if (!conn.getClient().deleteFile(remotePath))
                        throw new PalioException("Error while deleting file. " + conn.getClient().getReplyString());
                } else throw new PalioException("Reconnect failed");
            } catch (IOException ex1) {
                throw getLogConfiguration().createException(ex1);
            }
        } finally {
            putConnection(conn);
        }
    }

    /**
     * Renames file on server from remotePathFrom to remotePathTo
     *
     * @param remotePathFrom Source path
     * @param remotePathTo   Destination path
     * @throws PalioException thrown in case of errors during communication with server
     */
    public void renameFile(String remotePathFrom, String remotePathTo) throws PalioException {
        FTPConnection conn = null;
        try {
            conn = (FTPConnection) getConnection();
            if (!conn.getClient().rename(remotePathFrom, remotePathTo))
                throw new PalioException("Error while renaming file. " + conn.getClient().getReplyString());
        } catch (Exception ex) {
            conn = (FTPConnection) reconnect(conn, ex);
            // if it is connected
            try {
                if (conn != null) {
                    if (!conn.getClient().rename(remotePathFrom, remotePathTo))
                        throw new PalioException("Error while renaming file. " + conn.getClient().getReplyString());
                } else throw new PalioException("Reconnect failed");
            } catch (IOException ex1) {
                throw getLogConfiguration().createException(ex1);
            }
        } finally {
            putConnection(conn);
        }
    }

    /**
     * Removes directory on server
     *
     * @param remotePath Path of the directory on server
     * @throws PalioException thrown in case of errors during communication with server
     */
    public void removeDirectory(String remotePath) throws PalioException {
        FTPConnection conn = null;
        try {
            conn = (FTPConnection) getConnection();
            if (!conn.getClient().removeDirectory(remotePath))
                throw new PalioException("Error while removing directory. " + conn.getClient().getReplyString());
        } catch (Exception ex) {
            conn = (FTPConnection) reconnect(conn, ex);
            // if it is connected
            try {
                if (conn != null) {
                    if (!conn.getClient().removeDirectory(remotePath))
                        throw new PalioException("Error while removing directory. " + conn.getClient().getReplyString());
                } else throw new PalioException("Reconnect failed");
            } catch (IOException ex1) {
                throw getLogConfiguration().createException(ex1);
            }
        } finally {
            putConnection(conn);
        }
    }

    /**
     * Creates directory on server
     *
     * @param remotePath Path of the directory on server
     * @throws PalioException thrown in case of errors during communication with server
     */
    public void makeDirectory(String remotePath) throws PalioException {
        FTPConnection conn = null;
        try {
            conn = (FTPConnection) getConnection();
            if (!conn.getClient().makeDirectory(remotePath))
                throw new PalioException("Error while creating directory. " + conn.getClient().getReplyString());
        } catch (Exception ex) {
            conn = (FTPConnection) reconnect(conn, ex);
            // if it is connected
            try {
                if (conn != null) {
                    if (!conn.getClient().makeDirectory(remotePath))
                        throw new PalioException("Error while creating directory. " + conn.getClient().getReplyString());
                } else throw new PalioException("Reconnect failed");
            } catch (IOException ex1) {
                throw getLogConfiguration().createException(ex1);
            }
        } finally {
            putConnection(conn);
        }
    }

    /**
     * Utility method for fetching file size
     *
     * @param client FTPClient object
     * @param remotePath   Path of the file on server
     * @return Long value representing size of the file
     * @throws IOException    Exception is thrown in case of errors while communicating with server
     * @throws PalioException Exception is thrown if unable to find single file matching path
     */
    private static long getFileSizeInternal(FTPClient client, String remotePath) throws PalioException, IOException {
        // Exactly one entry must match. A wildcard that matches several files is rejected, and no
        // match reports "File not found".
        FTPFile[] files = client.listFiles(remotePath);
        if (files.length > 1) throw new PalioException("Invalid argument passed. Only single files allowed");
        if (files.length == 0) throw new PalioException("File not found");
        return files[0].getSize();
    }

    /**
     * Returns size of the file on server
     *
     * @param remotePath Path of the file on the server
     * @return Long value with size of the file
     * @throws PalioException thrown in case of errors during communication with server
     *                        this exception will be thrown also if path contains
     *                        any characters denoting multiple files
     */
    public long getFileSize(String remotePath) throws PalioException {
        FTPConnection conn = null;
        long size = 0;
        try {
            conn = (FTPConnection) getConnection();
            size = getFileSizeInternal(conn.getClient(), remotePath);
        } catch (Exception ex) {
            // Any failure, including "File not found", causes one reconnect and one retry before
            // the error reaches the caller.
            conn = (FTPConnection) reconnect(conn, ex);
            // if it is connected
            try {
                if (conn != null) {
                    size = getFileSizeInternal(conn.getClient(), remotePath);
                } else throw new PalioException("Reconnect failed");
            } catch (IOException ex1) {
                throw getLogConfiguration().createException(ex1);
            }
        } finally {
            putConnection(conn);
        }
        return size;
    }

    /**
     * Runs a Groovy closure against the pooled FTPClient. Only a failure whose cause is an
     * IOException triggers a reconnect, after which the whole closure runs a second time, so
     * closures should tolerate being repeated. Any other failure is wrapped and rethrown without a
     * retry.
     */
    public Object execute(Closure commands) throws PalioException {
        FTPConnection connection = (FTPConnection) getConnection();
        FTPClient ftp = connection.getClient();
        Object o = null;


        try {
            o = commands.call(ftp);
        } catch (Exception ex) {
            if (!(ex.getCause() instanceof IOException)) throw new PalioException(ex);
            connection = (FTPConnection) reconnect(connection, ex.getCause());
            try {
                ftp = connection.getClient();
                o = commands.call(ftp);
            } catch (Exception ex1) {
                logError("Error while executing", ex);
                throw new PalioException("Error while executing", ex1);
            }
        } finally {
            // The connection goes back to the pool only while its client is still connected, so a
            // dropped connection is not handed out again.
            if (ftp.isConnected()) {
                putConnection(connection);
            }
        }

        return o;

    }

}
