package palio.services.portal.exporting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.errors.OmeaException;
import torn.omea.utils.BackgroundProcess;

/**
 * This utility allows to export all contents of Palio from this instance
 * of OMEA database. It installs ZIP archive file containing XML index and
 * some additional <code>.palio</code> files with tags and contents of exported
 * objects.<p>
 * Calling one of <code>doExport()</code> methods will perform export
 * from Palio instance hosted be given OMEA database.
 */
public class PortalExport {

	/**
	 * A size of buffer for the disk I/O operations.
	 * (used for temporary un-compressed and the ZIP files)
	 */
	private static final int buffer = 8192;

	/**
	 * Does full export from this instance of Palio to given ZIP file.
	 *
	 * @param context what OMEA database to use.
	 * @param storage where XML database file and additional <code>.palio</code> files
	 *                should be stored.
	 * @param prefix prefix from the name for the exported files and directories.
	 * @throws IOException if problemsdetected with IO operations.
	 * @throws OmeaException if any error detected during the process of accessing
	 *                OMEA database or saving data to database.
	 */
	public static void doExport(final OmeaContext context, final File storage, final String prefix) throws IOException, OmeaException {
		// Minute resolution, so two exports with the same prefix in the same minute write the same
		// target name, for example "prefix.dd-MM-yy.HH-mm.zip".
		final SimpleDateFormat format = new SimpleDateFormat("dd-MM-yy.HH-mm");
		format.setCalendar(Calendar.getInstance());

		// The working directory is storage/prefix, and it is emptied and removed afterwards along
		// with anything already in it.
		final File temporary = new File(storage, prefix);
		final File target = new File(storage, prefix + '.' + format.format(new Date()) + ".zip");

		temporary.mkdirs();

		try {
			PortalExport.exportToDirectory(context, temporary, null, null, false);
			PortalExport.compressDirectoryToFile(temporary, target);
		} catch (final BackgroundProcess.CanceledException e) {
			// No monitor is given, so cancelling is not expected here
			throw new OmeaException(e);
		} finally {
			try {
				PortalExport.deleteRecursive(temporary);
				temporary.delete();
			} catch (final Exception _ignore) {
				// Not important!
			}
		}
	}

	/**
	 * Exports from this instance of Palio to a ZIP file in the temporary
	 * directory, named after the instance.
	 *
	 * @param context what OMEA database to use.
	 * @param instanceName Portal template name.
	 * @param diff is use when export differences only.
	 * @return the created ZIP file.
	 * @throws IOException if problemsdetected with IO operations.
	 * @throws OmeaException if any error detected during the process of accessing
	 *                OMEA database or saving data to database.
	 */
	public static File doExport(final OmeaContext context, final String instanceName, final PortalExportDelegate diff) throws OmeaException, IOException {
		// The working directory is tmpdir/instanceName, and it is removed afterwards along with
		// anything already in it.
		final File temporary = new File(System.getProperty("java.io.tmpdir"), instanceName);
		final File target = new File(System.getProperty("java.io.tmpdir"), instanceName + ".zip");

		temporary.mkdirs();

		try {
			PortalExport.exportToDirectory(context, temporary, diff, null, false);
			PortalExport.compressDirectoryToFile(temporary, target);
		} catch (final IOException ex) {
			try {
				// The partial archive is removed so a failed export leaves no truncated ZIP at the
				// target path.
				if (target.exists()) {
					target.delete();
				}
			} catch (final Exception e) {
				// Non important
			}

			throw ex;
		} catch (final BackgroundProcess.CanceledException ex) {
			try {
				if (target.exists()) {
					target.delete();
				}
			} catch (final Exception e) {
				// Non important
			}

			throw new OmeaException(ex);
		} finally {
			try {
				PortalExport.deleteRecursive(temporary);
				temporary.delete();
			} catch (final Exception _ignore) {
				// Not important!
			}
		}

		// The ZIP stays in the temporary directory, and the caller owns and removes it.
		return target;
	}

	/**
	 * Does full export or differential export from this instance of Palio
	 * to given ZIP file.
	 *
	 * @param context what OMEA database to use.
	 * @param target where ZIP archive file, containing XML index and
	 *               additional <code>.palio</code> files should be installed.
	 * @param selection it has set of objects to export (maybe <code>null</code>).
	 * @param monitor monitor for running
	 * @param codes <code>true</code> to export references using codes,
	 *              <code>false</code> to export them using ids.
	 * @throws IOException if problemsdetected with IO operations.
	 * @throws OmeaException if any error detected during the process of accessing
	 *                OMEA database or saving data to database.
	 */
	public static void doExport(final OmeaContext context, final File target, final PortalExportDelegate selection, final PortalExportMonitor monitor, final boolean codes) throws IOException, OmeaException {
		// createTempFile reserves a unique name, which is then deleted and recreated as a
		// directory. The ".zip" suffix is only part of that directory's name.
		final File temporary = File.createTempFile("portal_", ".zip");
		temporary.delete();
		temporary.mkdirs();

		try {
			PortalExport.exportToDirectory(context, temporary, selection, monitor, codes);

			// Cancellation is checked again after export and before compressing, so a cancel
			// during export never starts the ZIP.
			if (monitor != null) {
				if (monitor.isCancelled()) {
					throw new BackgroundProcess.CanceledException();
				}
				monitor.willCompress();
			}

			// FileOutputStream truncates any existing target file.
			PortalExport.compressDirectoryToFile(temporary, target);
		} catch (final IOException ex) {
			try {
				if (target.exists()) {
					target.delete();
				}
			} catch (final Exception e) {
				// Non important
			}

			throw ex;
		} catch (final BackgroundProcess.CanceledException ex) {
			try {
				if (target.exists()) {
					target.delete();
				}
			} catch (final Exception e) {
				// Non important
			}
		} finally {
			try {
				PortalExport.deleteRecursive(temporary);
				temporary.delete();
			} catch (final Exception _ignore) {
				// Not important!
			}
		}
	}

	/**
	 * Removes only the contents of src. Callers delete src itself afterwards.
	 */
	private static void deleteRecursive(final File src) {
		final String[] list = src.list();

		for (final String fileName : list) {
			final File file = new File(src, fileName);

			if (file.isDirectory()) {
				PortalExport.deleteRecursive(file);
			}
			// Children are deleted first because File.delete does not remove a non-empty
			// directory.
			file.delete();
		}
	}

	private static void compressDirectoryToFile(final File src, final File target) throws IOException {
		final FileOutputStream dest = new FileOutputStream(target);
		final ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

		PortalExport.compressRecursive(src, "", out);

		out.close();
	}
	/**
	 * Entry names are relative to the root directory and use '/' on every platform. Directories
	 * get no entries of their own, so empty directories are not archived.
	 */
	private static void compressRecursive(final File src, final String srcPrefix, final ZipOutputStream out) throws IOException {
		final String[] list = src.list();
		final byte[] data = new byte[PortalExport.buffer];

		for (final String fileName : list) {
			final File file = new File(src, fileName);

			if (file.isDirectory()) {
				PortalExport.compressRecursive(file, srcPrefix + fileName + '/', out);
			} else {
				final FileInputStream fi = new FileInputStream(file);
				final BufferedInputStream origin = new BufferedInputStream(fi, PortalExport.buffer);

				// For example, a file "a.palio" in subdirectory "files" becomes entry
				// "files/a.palio".
				final ZipEntry entry = new ZipEntry(srcPrefix + fileName);
				out.putNextEntry(entry);

				int count;
				while ((count = origin.read(data, 0, PortalExport.buffer)) != -1) {
					out.write(data, 0, count);
				}

				origin.close();
			}
		}
	}

	private static void exportToDirectory(final OmeaContext context, final File temporary, final PortalExportDelegate delegate, final PortalExportMonitor monitor, final boolean codes) throws OmeaException, IOException, BackgroundProcess.CanceledException {
		final File database = new File(temporary, "database.xml");
		if (database.exists()) { // Override existing database
			database.delete();
		}

		final FileOutputStream output = new FileOutputStream(database);
		try {
			final OutputStream out = new BufferedOutputStream(output, PortalExport.buffer);
			try {
				final Writer writer = new OutputStreamWriter(out, "UTF-8");
				try {
					if (codes) {
						// References are written using codes.
						PortalExportProcessUsingCodes.exportDatabase(context, writer, temporary, delegate, monitor);
					} else {
						// References are written using ids.
						PortalExportProcessUsingIds.exportDatabase(context, writer, temporary, delegate, monitor);
					}
					// Flushing the writer pushes encoded characters into the buffer before the
					// buffer is flushed and the file is closed.
					writer.flush();
				} catch (final IOException e) {
					// On error, just try to close...
					try {
						// Closing the writer also closes the buffered and file streams, so the
						// later close calls act on streams that are already closed.
						writer.close();
					} catch (final IOException __) {
						// If error say nothing...
					}
					throw e;
				}
				out.flush();
			} finally {
				try {
					out.close();
				} catch (final IOException e) {
					// It should never happens
				}
			}
			output.flush();
		} finally {
			try {
				output.close();
			} catch (final IOException e) {
				// It should never happens
			}
		}
	}
}
