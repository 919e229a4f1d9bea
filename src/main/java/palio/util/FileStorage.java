/*
 * Static helpers that read a whole stream into bytes or UTF-8 text, write a string or bytes to a
 * file after creating parent directories, and split a short extension off a file name.
 */
package palio.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import torn.omea.utils.JavaUtils;

public class FileStorage {

    /**
     * available() only sizes the initial buffer; the loop reads until end of stream. The caller's
     * stream is not closed here.
     */
    public static byte[] readBytes(final InputStream input) throws IOException {
        final byte[] buffer = new byte[1024];
        final ByteArrayOutputStream bout = new ByteArrayOutputStream(input.available());
        final InputStream in = new BufferedInputStream(input);
        int count;
        while ((count = in.read(buffer)) != -1) {
            bout.write(buffer, 0, count);
        }
        return bout.toByteArray();
    }

    public static String readText(final InputStream input) throws IOException {
        final char[] buffer = new char[1024];
        final StringWriter writer = new StringWriter(input.available());

        // Decodes as UTF-8 whatever the platform default charset is.
        final InputStreamReader in = new InputStreamReader(new BufferedInputStream(input), "UTF-8");
        int count;
        while ((count = in.read(buffer)) != -1) {
            writer.write(buffer, 0, count);
        }
        return writer.toString();
    }


    /**
     * An existing target is left untouched, so this never overwrites. Null content produces an
     * empty file.
     */
    public static void writeToFile(final File target, final String content) throws IOException {
        if (target.exists()) {
            return;
        }
        target.getParentFile().mkdirs();
        final FileOutputStream output = new FileOutputStream(target);
        try {
            final OutputStreamWriter writer = new OutputStreamWriter(output, "UTF-8");
            try {
                writer.write(content != null ? content : "");
                writer.flush();
            } finally {
                // Closing the writer also closes output, so the outer close has no further effect.
                writer.close();
            }
            output.flush();
        } finally {
            output.close();
        }
    }


    /**
     * Unlike the String overload, this one overwrites an existing file.
     */
    public static void writeToFile(final File target, final byte[] content) throws IOException {
        target.getParentFile().mkdirs();
        final FileOutputStream output = new FileOutputStream(target);
        try {
            output.write(content != null ? content : new byte[0]);
            output.flush();
        } finally {
            output.close();
        }
    }

    /**
     * Returns the part after the last dot only when it has one to five characters and the dot is
     * not first. "x.jpeg" gives "jpeg"; ".profile", "a." and "archive.backup1" give null (in the
     * last one, lastDot is 7, which is less than 15-5).
     */
    public static String getFileExtension(final String path) {
        if (JavaUtils.isEmpty(path)) {
            return null;
        }
        final int length = path.length();
        final int lastDot = path.lastIndexOf('.');
        if (lastDot == -1) {
            return null;
        }
        if (lastDot == 0) {
            return null;
        }
        if (lastDot < length - 5) {
            return null;
        }
        if (lastDot == length - 1) {
            return null;
        }
        return path.substring(lastDot + 1);
    }

    /**
     * Strips the extension under the same rules as getFileExtension and returns the name unchanged
     * when none qualifies. "report.txt" gives "report"; ".profile" stays as it is.
     */
    public static String getFileName(final File configFile) {
        final String path = configFile.getName();
        final int length = path.length();
        final int lastDot = path.lastIndexOf('.');
        if (lastDot == -1) {
            return path;
        }
        if (lastDot == 0) {
            return path;
        }
        if (lastDot < length - 5) {
            return path;
        }
        if (lastDot == length - 1) {
            return path;
        }
        return path.substring(0, lastDot);
    }
}
