/*
 * Builds and checks URL checksums, converts "Y"/"N" flags, URL-encodes and decodes text, and reads
 * JAR or plain manifest files into Properties. HTTPaddCheckSum hashes the URL-decoded query plus
 * the session ID and appends the result as a _CheckSum parameter. HTTPverifyCheckSum later
 * rebuilds the same string from the request and the instance's SID, and compares hashes. The
 * shared date formats are set to strict parsing once, when the class loads.
 */
package palio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import palio.config.PalioConfig;

public final class Utils {

  public static final String palioDateFormat = "dd-MM-yyyy";
  public static final DateFormat dateFormat = new SimpleDateFormat(palioDateFormat);
  public static final DateFormat timeStampFormat1 = new SimpleDateFormat("dd-MM-yyyy H:mm:ss");
  public static final DateFormat timeStampFormat2 = new SimpleDateFormat("dd-MM-yyyy H:mm");

  static {
    // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
    // into the next year.
    dateFormat.setLenient(false);
    timeStampFormat1.setLenient(false);
    timeStampFormat2.setLenient(false);
  };

  private static final String YES = "Y";
  private static final String NO = "N";

  private static final Pattern AMPERSAND_REGEX = Pattern.compile("&");

  /**
   * Only the exact string "Y" is true; null, "y" and "N" all give false.
   */
  public static boolean getBoolean(final String value)
  {
    return YES.equals(value);
  }

  public static String setBoolean(final boolean value)
  {
    return value ? YES : NO;
  }

  public static boolean isFilled(final String value)
  {
    return value != null && !value.isEmpty();
  }

  public static String HTTPaddCheckSum(final String SID, final StringBuilder query, final int offset)
  {
    // pos marks where the SID is appended, so it can be cut off again after hashing.
    int pos = query.length();

    final int hashPos = query.indexOf("#", offset);

    String anchor = null;

    // A "#fragment" is moved aside so that it stays out of the hash and ends up after the checksum
    // parameter.
    if (hashPos >= 0) {
      anchor = query.substring(hashPos);
      query.delete(hashPos, query.length());
      pos = hashPos;
    }

    // The text from offset onward, with the SID added, is URL-decoded and hashed, and the SID is
    // then removed, so it never appears in the URL; for example, "p?a=1#top" becomes
    // "p?a=1&amp;_CheckSum=N#top".
    final int checkSum = Utils.urlDecode(query.append(SID).substring(offset)).hashCode();
    query.delete(pos, query.length());
    // The separator is '?' when the query has no parameters yet; otherwise it is the HTML-escaped
    // "&amp;".
    query.append(query.indexOf("?") < 0 ? '?' : "&amp;").append("_CheckSum=").append(checkSum);

    if (anchor != null)
      query.append(anchor);

    return query.toString();
  }

  @Deprecated
  public static void HTTPaddCheckSum(final Instance instance, final StringBuilder query, final int offset)
  {
    HTTPaddCheckSum(instance.getSID(), query, offset);
  }

  @Deprecated
  public static void HTTPaddCheckSum(final Instance instance, final StringBuffer query, final int offset)
  {
    // The StringBuffer's contents are copied, processed, and written back, so the caller's buffer
    // holds the result.
    final StringBuilder buf = new StringBuilder(query);
    HTTPaddCheckSum(instance, buf, offset);
    query.setLength(0);
    query.append(buf);
  }

  public static void main(final String[] args) throws PalioException
  {
    Utils.HTTPverifyCheckSum(null, "http://203.0.113.10/app/html.run?_SessionUrl=false&_PageID=44&_Instance=portal&email=user%40mail.example&target=site&rh=login&_LoginID=44&password=PASSWORD&_CheckSum=-1163754020");

  }

  public static void HTTPverifyCheckSum(Instance instance, String query) throws PalioException
  {
    // Each marker variant is tried in turn: "&amp;", a bare "&", then the forms that start with
    // '?'. The length used to skip past the marker follows whichever variant matched.
    query = Utils.urlDecode(query);
    int checkSumStringLength = "&amp;_CheckSum=".length();

    int sumPos = query.indexOf("&amp;_CheckSum=");
    if (sumPos == -1) { // we're mixing &amp; and &
      sumPos = query.indexOf("&_CheckSum=");
      checkSumStringLength = "&_CheckSum=".length();
    }
    if (sumPos < 0) { // handling entry of ?_CheckSum=
      sumPos = query.indexOf("?amp;_CheckSum=");
      checkSumStringLength = "?amp;_CheckSum=".length();
      if (sumPos == -1) { // we're mixing &amp; and &
        sumPos = query.indexOf("?_CheckSum=");
        checkSumStringLength = "?_CheckSum=".length();
      }
    }

    if (sumPos >= 0) {

      final int hashPos = query.indexOf("#", sumPos + checkSumStringLength);

      // The digits run up to a '#' or to the end of the string; text that is not a number makes
      // parseInt throw NumberFormatException.
      final int checksum = Integer.parseInt(hashPos > 0 ?
                                            query.substring(sumPos + checkSumStringLength, hashPos) :
                                            query.substring(sumPos + checkSumStringLength));
      final StringBuilder buf = new StringBuilder(512).append(query.substring(0, sumPos)).append(instance.getSID());


      // The hash is accepted if it matches either with every '&' escaped as "&amp;" or as the raw
      // text, so URLs written either way pass.
      if (AMPERSAND_REGEX.matcher(buf.toString()).replaceAll("&amp;").hashCode() == checksum)
        return;
      else
        if (buf.toString().hashCode() == checksum)
          return;
    }

    // Reached when no checksum marker is found or neither hash matches.
    throw new PalioException(400, Messages.getLabel("Error.WrongAddress"));
  }

  public static String urlEncode(final String url)
  {
    try {
      return URLEncoder.encode(url, PalioConfig.getCharset());
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static String urlDecode(final String url)
  {
    try {
      return URLDecoder.decode(url, PalioConfig.getCharset());
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Deprecated
  public static void urlEncode(final CharSequence in, final StringBuilder out, final int offset)
  {
    final int len = in.length();

    // Characters before offset are copied unchanged.
    out.append(in.subSequence(0, offset));

    for (int i = offset; i < len; i++) {
      final int ch = in.charAt(i);

      // Printable ASCII passes through, while space and control characters become "%xx". Larger
      // code points are split into UTF-8 style bytes; for example, 0xE9 gives hex[0xC3] and
      // hex[0xA9], which is "%c3%a9".
      if (ch > 0x20 && ch <= 0x7E)
        out.append((char) ch);
      else
        if (ch <= 0x20 || ch == 0x7E)
          out.append(hex[ch]);
        else
          if (ch <= 0x07FF) {
            out.append(hex[0xC0 | ch >> 6]);
            out.append(hex[0x80 | ch & 0x3F]);
          } else {
            out.append(hex[0xE0 | ch >> 12]);
            out.append(hex[0x80 | ch >> 6 & 0x3F]);
            out.append(hex[0x80 | ch & 0x3F]);
          }
    }
  }

  /**
   * Maps each byte value to "%" followed by two lowercase hex digits, for example 32 to "%20".
   */
  static final String[] hex = new String[256];

  static {
    final String hv = "0123456789abcdef";
    for (int i = 0; i < 16; i++)
      for (int j = 0; j < 16; j++)
        hex[i * 16 + j] = new StringBuilder().append('%').append(hv.charAt(i)).append(hv.charAt(j)).toString();
  }

  public static Properties readJARManifest(final File evvoTixJar) throws IOException
  {
    if (evvoTixJar != null && evvoTixJar.exists()) {
      // The JAR is opened without signature verification. Both the JAR and the entry stream are
      // closed in finally blocks, even when loading fails.
      final JarFile jar = new JarFile(evvoTixJar, false, ZipFile.OPEN_READ);
      try {
        final ZipEntry entry = jar.getEntry("META-INF/MANIFEST.MF");
        // Returns null both when the file is absent and when it has no manifest entry.
        if (entry == null)
          return null;

        final Properties p = new Properties();
        final InputStream inputStream = jar.getInputStream(entry);
        try {
          // Properties accepts "Key: value" lines, so each manifest header becomes a property.
          p.load(inputStream);
        } finally {
          inputStream.close();
        }
        return p;
      } finally {
        jar.close();
      }
    }
    return null;
  }

  public static Properties readFileManifest(final File manifestFile) throws IOException
  {
    if (manifestFile != null && manifestFile.exists()) {
      final Properties p = new Properties();
      final InputStream inputStream = new FileInputStream(manifestFile);
      try {
        p.load(inputStream);
      } finally {
        inputStream.close();
      }
      return p;
    }
    return null;
  }

  // not used yet
  private static String replaceAll(final String string, final String oldString, final char newChar)
  {
    final int oldLen = oldString.length();
    int posStart = 0;
    int posEnd;
    final StringBuilder buf = new StringBuilder(string.length());
    // Copies each segment between matches and puts newChar where each match of oldString was; the
    // text after the last match is appended at the end.
    while ((posEnd = string.indexOf(oldString, posStart)) != -1) {
      buf.append(string.substring(posStart, posEnd));
      buf.append(newChar);
      posStart = posEnd + oldLen;
    }
    return buf.append(string.substring(posStart)).toString();
  }
}
