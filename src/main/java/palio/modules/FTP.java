/*
 * Runs FTP operations for scripts through a module registered under the name "ftp". Each method
 * looks up a connector by name on the module's instance, casts it to FTPConnector and passes the
 * arguments straight on, so connection and transfer behaviour live entirely in the connector. A
 * name that resolves to a connector of another type fails the cast with ClassCastException before
 * anything is sent.
 */
package palio.modules;

import groovy.lang.Closure;

import java.util.Properties;

import evvotix.modules.PalioParam;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.FTPConnector;
import palio.modules.core.Module;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

public class FTP extends Module {
	private final static String VERSION = "1.1.0";

	static {
		ModuleManager.registerModule("ftp", FTP.class, 2);
	}

	public FTP(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	public String getVersion() {
		return VERSION;
	}

	public void retriveFile(
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			String remotePath, String localPath) throws PalioException
	{
		((FTPConnector) instance.getConnector(connector)).retriveFile(remotePath, localPath);
	}

	/**
	 * fileType is optional: null is passed through unchanged, otherwise the string is turned into
	 * a FileType by FileType.valueOf before the connector is called.
	 */
	public void storeFile(
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			String remotePath, String localPath, String fileType) throws PalioException
	{
		((FTPConnector) instance.getConnector(connector)).storeFile(remotePath,
				localPath, fileType == null ? null : FTPConnector.FileType.valueOf(fileType));
	}

	public void storeFile(
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			String remotePath, String localPath) throws PalioException
	{
		// Same as the four-argument form with no file type given.
		storeFile(connector, remotePath, localPath, null);
	}

	public String[] listFiles(
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			String remotePath, Boolean fullPath) throws PalioException
	{
		return ((FTPConnector) instance.getConnector(connector)).listFiles(remotePath, fullPath);
	}

	public String[] listFiles(
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			String remotePath) throws PalioException
	{
		// Defaults fullPath to false; the flag is otherwise passed through to the connector's
		// listFiles unchanged.
		return listFiles(connector, remotePath, false);
	}

	public void deleteFile(
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			String remotePath) throws PalioException
	{
		((FTPConnector) instance.getConnector(connector)).deleteFile(remotePath);
	}

	public void renameFile(
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			String remotePathFrom, String remotePathTo) throws PalioException
	{
		((FTPConnector) instance.getConnector(connector)).renameFile(remotePathFrom, remotePathTo);
	}

	public void makeDirectory(
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			String remotePath) throws PalioException
	{
		((FTPConnector) instance.getConnector(connector)).makeDirectory(remotePath);
	}

	public void removeDirectory(
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			String remotePath) throws PalioException
	{
		((FTPConnector) instance.getConnector(connector)).removeDirectory(remotePath);
	}

	public long getFileSize(
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			String remotePath) throws PalioException
	{
		return ((FTPConnector) instance.getConnector(connector)).getFileSize(remotePath);
	}

	/**
	 * Hands the Groovy closure to the connector's execute and returns whatever it returns,
	 * unchanged.
	 */
	public Object execute(String connector, Closure commands) throws PalioException {
		return ((FTPConnector) instance.getConnector(connector)).execute(commands);
	}
}
