package palio.modules;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.binary.Base64;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

/**
 * Moduł generyczny umożliwiający obsługę dysku lokalnego i operacji
 * wejścia wyjścia.
 */
public class Disk extends Module {

    /** numer wersji modułu */
    private static final String VERSION = "1.1.3";

    /** rejestracja modułu */
    static {
        // Runs once when the class is loaded and registers it under the module name "disk".
        ModuleManager.registerModule("disk", Disk.class, 2);
    }

    /**
     * Konstruktor modułu Disk.
     * @param instance obiekt instancji PALIO
     * @param parameters parametry inicjalizacyjne modułu
     */
    public Disk(Instance instance, Properties parameters) {
        super(instance, parameters);
    }

    public String getVersion() {
        return VERSION;
    }

    /**
     * Dopisuje na koniec pliku plik tekst. Zwraca wyjątek, jeśli nie można dopisać do pliku. 
     *
     * @param filename nazwa pliku
     * @param data treść dopisywana do pliku
     * @throws IOException wyjątek związany z wejściem wyjściem
     */
    public static void append( String filename, String data ) throws IOException {
        write( filename, data, true );
    }

    /**
     * Dopisuje na koniec pliku tekst podanej kodowaniu. Zwraca wyjątek, jeśli nie można dopisać do pliku.
     *
     * @param filename nazwa pliku
     * @param data treść dopisywana do pliku
     * @param charset nazwa kodowania
     * @throws IOException wyjątek związany z wejściem wyjściem
     */
    public static void append( String filename, String data, String charset ) throws IOException {
        write( filename, data, charset, true );
    }

    /**
     * Dopisuje na koniec pliku dane binarne. Zwraca wyjątek,
     * jeśli nie można dopisać do pliku.
     *
     * @param filename nazwa pliku
     * @param data treść dopisywana do pliku
     * @throws IOException wyjątek związany z wejściem wyjściem
     */
    public static void append( String filename, byte[] data ) throws IOException {
        write( filename, data, true );
    }

    /**
     * Nadpisuje zawartość pliku tekstem. Zwraca wyjątek,
     * jeśli nie można zapisać do pliku.
     *
     * @param filename nazwa pliku
     * @param data treść dopisywana do pliku
     * @throws IOException wyjątek związany z wejściem wyjściem
     */
    public static void write( String filename, String data ) throws IOException {
        write( filename, data, false );
    }

    /**
     * Nadpisuje zawartość pliku tekstem o podanym kodowaniu.
     * Zwraca wyjątek, jeśli nie można zapisać do pliku.
     *
     * @param filename nazwa pliku
     * @param data treść dopisywana do pliku
     * @param charset nazwa kodowania
     * @throws IOException wyjątek związany z wejściem wyjściem
     */
    public static void write( String filename, String data, String charset ) throws IOException {
        write( filename, data, charset, false );
    }

    /**
     * Nadpisuje zawartość pliku danymi binarnymi. Zwraca wyjątek,
     * jeśli nie można zapisać do pliku.
     *
     * @param filename nazwa pliku
     * @param data treść dopisywana do pliku
     * @throws IOException wyjątek związany z wejściem wyjściem
     */
    public static void write( String filename, byte[] data ) throws IOException {
        write( filename, data, false );
    }

    /**
     * Otwiera plik do odczytu, zwraca tablicę bajtów zawierającą zawartość
     * pliku.
     *
     * @param filename nazwa pliku
     * @return tablica bajtów
     * @throws IOException wyjątek związany z wyjściem wejściem
     * @throws PalioException podano nieprawidłową ścieżkę plikową
     */
    public static byte[] read( String filename ) throws IOException, PalioException {
        // Only existence is checked, so a missing path fails here before any stream is opened.
        File file = new File( filename );
        if( !file.exists() )
            throw new PalioException( "It's not valid file" );
        int size = (int)file.length();
        // An empty file returns a new zero-length array without opening the file.
        if( size == 0 )
            return new byte[0];
        FileInputStream in = null;
        try {
            in = new FileInputStream( file );
            // The buffer is sized from the length taken before the file was opened.
            byte[] buf = new byte[size];
            in.read( buf );
            return buf;
        } finally {
            // The stream stays null if the constructor threw, so close only runs on a stream that
            // was actually opened.
            if( in != null )
                in.close();
        }
    }

    /**
     * Odczytuje tekst z pliku w kodowaniu domyślnym systemowym.
     *
     * @param filename nazwa pliku
     * @return zawartość pliku
     * @throws PalioException podano nieprawidłową ścieżkę plikową
     * @throws IOException błąd wejścia / wyjścia
     */
    public static String readText( String filename ) throws PalioException, IOException {
        byte[] buf = read( filename );
        // This decodes with the platform default charset, so the same file can give different text
        // on different machines.
        return new String( buf );
    }

    /**
     * Odczytuje tekst z pliku w kodowaniu charset.
     *
     * @param filename nazwa pliku
     * @param charset nazwa kodowania
     * @return zawartość pliku
     * @throws PalioException podano nieprawidłową ścieżkę plikową
     * @throws IOException błąd wejścia / wyjścia
     */
    public static String readText( String filename, String charset ) throws PalioException, IOException {
        byte[] buf = read( filename );
        // An unknown charset name raises UnsupportedEncodingException, which is an IOException.
        return new String( buf, charset );
    }

    /**
     * Tworzy nowy katalog o podanej ścieżce.
     *
     * @param path nazwa katalogu
     * @return czy operacja tworzenia katalogu się powiodła
     */
    public static boolean mkdir( String path ) {
        File plik = new File( path );
        // This returns false without throwing if the directory already exists or its parent is
        // missing.
        return plik.mkdir();
    }

    /**
     * Tworzy nowy katalog wraz z brakującymi katalogami nadrzędnymi.
     *
     * @param path nazwa katalogu
     * @return czy operacja tworzenia katalogu się powiodła
     */
    public static boolean mkdirs( String path ) {
        File plik = new File( path );
        // This returns false when the directory already exists, so false does not always mean
        // nothing is there.
        return plik.mkdirs();
    }

    /**
     * Wyszukuje pliki i katalogi znajdujące się w zadanej lokalizacji.
     *
     * @param path nazwa katalogu do przeszukania
     * @return zwraca dwuwymiarową tablicę objektów, każdy element zawiera informacje o jednym pliku (ścieżka pliku, czy jest plikiem)
     */
    public static Object[] ls( String path ) {
        return ls( path, null );
    }

    /**
     * Wyszukuje pliki i katalogi znajdujące się w zadanej lokalizacji o podanej nazwie.
     *
     * @param path nazwa katalogu do przeszukania
     * @param regexFilter wyrażenie regularne nazwy wyszukiwanego pliku
     * @return zwraca dwuwymiarową tablicę objektów, każdy element zawiera informacje o jednym pliku (ścieżka pliku, czy jest plikiem)
     */
    public static Object[] ls( String path, String regexFilter ) {
        File p = new File( path );
        File[] files;
        // A null filter and an empty filter both list every entry.
        if( regexFilter != null && !"".equals( regexFilter ) )
            files = p.listFiles( new RegexFilenameFilter( regexFilter ) );
        else
            files = p.listFiles();
        // listFiles gives null when the path is not a readable directory, and callers then get
        // null rather than an empty array.
        if( files != null ) {
            LinkedList<Object[]> result = new LinkedList<Object[]>();
            for( File f : files ) {
                // Each entry is a pair: the absolute path, then Boolean.TRUE only for regular
                // files, so directories get FALSE.
                Object[] tmp = new Object[2];
                tmp[0] = f.getAbsolutePath();
                tmp[1] = f.isFile() ? Boolean.TRUE : Boolean.FALSE;
                result.add( tmp );
            }
            // The result is an array of Object[] pairs in the order listFiles returned them.
            return result.toArray();
        } else
            return null;
    }

    /**
     * Zwraca rozmiar pliku.
     *
     * @param filename ścieżka do pliku
     * @return rozmiar pliku
     */
    public static Long getSize( String filename ) {
        File f = new File( filename );
        // File.length gives 0 for a missing file, so a zero size does not prove the file exists.
        return new Long( f.length() );
    }

    /**
     * Usuwa podany plik.
     *
     * @param path ścieżka do pliku
     * @throws PalioException podano nieprawidłową ścieżkę plikową
     */
    public static void deleteFile( String path ) throws PalioException {
        File f = new File( path );
        // Directories and missing paths are rejected before any delete is attempted.
        if( !f.isFile() ) {
            throw new PalioException( path + " is not a file" );
        }
        // File.delete reports failure only by returning false, so that result is turned into an
        // exception here.
        if( !f.delete() ) {
            throw new PalioException( path + " has not been successfully deleted" );
        }
    }

    /**
     * Zmienia nazwę pliku.
     *
     * @param from aktualna nazwa pliku
     * @param to nowa nazwa pliku
     * @deprecated Proszę używać metody <i>rename</i>
     */
    @Deprecated
    public static void renameTo( String from, String to ) {
        File _from = new File( from );
        File _to = new File( to );
        // The result of renameTo is discarded, so a failed rename goes unreported; rename throws
        // instead.
        _from.renameTo( _to );
    }

    /**
     * Zmienia nazwę pliku.
     *
     * @param from aktualna nazwa pliku
     * @param to nowa nazwa pliku
     * @throws PalioException podano nieprawidłowe ścieżki plikowe
     */
    public static void rename( String from, String to ) throws PalioException {
        File fromFile = new File( from );
        if( !fromFile.renameTo( new File( to ) ) ) {
            throw new PalioException( from + " has not been successfully renamed" );
        }
    }

    /**
     * Kopiuje plik ze źródła do zadanego miejsca.
     *
     * @param sourceFile nazwa pliku źródłowego
     * @param destinationFile nazwa docelowa
     * @return rozmiar skopiowanego pliku
     * @throws IOException błąd wejścia / wyjścia
     */
    public static Long copyFile( String sourceFile, String destinationFile ) throws IOException {
        // Null names give null instead of an exception; otherwise the result is the number of
        // bytes copied.
        if( sourceFile == null || destinationFile == null )
            return null;
        return new Long( copyStream( new FileInputStream( sourceFile ), new FileOutputStream( destinationFile ) ) );
    }

    /**
     * Kopiuje plik znajdujący się dla podanego adresu URL i kopiuje go do zadanego miejsca.
     *
     * @param sourceURL nazwa pliku źródłowego
     * @param destinationFile nazwa docelowa
     * @param timeout czas oczekiwania na połączenie w milisekundach
     * @return rozmiar skopiowanego pliku
     * @throws IOException błąd wejścia / wyjścia
     */
    public static Long copyURLToFile( String sourceURL, String destinationFile, Long timeout ) throws IOException {
        if( sourceURL == null || destinationFile == null )
            return null;
        URLConnection con = (new URL( sourceURL )).openConnection();
        // This limits only how long connecting may take, not reading the body; a value of 0 means
        // wait without limit.
        if( timeout != null )
            con.setConnectTimeout( timeout.intValue() );
        return new Long( copyStream( con.getInputStream(), new FileOutputStream( destinationFile ) ) );
        
    }

    /**
     * Kopiuje plik znajdujący się dla podanego adresu URL i kopiuje go do zadanego miejsca.
     *
     * @param sourceURL nazwa pliku źródłowego
     * @param destinationFile nazwa docelowa
     * @return rozmiar skopiowanego pliku
     * @throws IOException błąd wejścia / wyjścia
     */
    public static Long copyURLToFile( String sourceURL, String destinationFile ) throws IOException {
        return copyURLToFile( sourceURL, destinationFile, null );
    }

    /**
     * Kopiuje plik znajdujący się dla podanego adresu URL i kopiuje go do zadanego miejsca.
     * Poprzez przekazanie loginu i hasła możliwe jest pobranie pliku ze strony wymagającej autentykacji HTTP.
     *
     * @param sourceURL nazwa pliku źródłowego
     * @param destinationFile nazwa docelowa
     * @param user nazwa użytkownika
     * @param password hasło
     * @param timeout czas oczekiwania na połączenie w milisekundach
     * @return rozmiar skopiowanego pliku
     * @throws IOException błąd wejścia / wyjścia
     */
    public static Long copyURLToFile( String sourceURL, String destinationFile, String user, String password, Long timeout ) throws IOException {
        // Without a user name no Authorization header is sent and the password is ignored.
        if( user == null )
            return copyURLToFile( sourceURL, destinationFile, timeout );
        // A missing password is sent as empty, so the credential becomes "user:".
        if( password == null )
            password = "";
        URLConnection con = (new URL( sourceURL )).openConnection();
        // HTTP Basic credential: "a:b" is encoded as ASCII and then Base64, giving "Basic YTpi";
        // characters outside ASCII become '?' before encoding.
        con.setRequestProperty( "Authorization", "Basic " + new String( Base64.encodeBase64( ( user + ":" + password ).getBytes( "ASCII" ) ), "ASCII" ) );
        if( timeout != null )
            con.setConnectTimeout( timeout.intValue() );
        return new Long( copyStream( con.getInputStream(), new FileOutputStream( destinationFile ) ) );
    }

    /**
     * Kopiuje plik znajdujący się dla podanego adresu URL i kopiuje go do zadanego miejsca.
     * Poprzez przekazanie loginu i hasła możliwe jest pobranie pliku ze strony wymagającej autentykacji HTTP.
     *
     * @param sourceURL nazwa pliku źródłowego
     * @param destinationFile nazwa docelowa
     * @param user nazwa użytkownika
     * @param password hasło
     * @return rozmiar skopiowanego pliku
     * @throws IOException błąd wejścia / wyjścia
     */
    public static Long copyURLToFile( String sourceURL, String destinationFile, String user, String password ) throws IOException {
        return copyURLToFile( sourceURL, destinationFile, user, password, null );
    }

    /**
     * Kopiuje strumień wejściowy do strumienia wyjściowego.
     *
     * @param input strumień wejściowy
     * @param output strumień wyjściowy
     * @return rozmiar skopiowanego pliku
     * @throws IOException błąd wejścia / wyjścia
     */
    private static long copyStream( InputStream input, OutputStream output ) throws IOException {
        BufferedInputStream in = new BufferedInputStream( input );
        BufferedOutputStream out = new BufferedOutputStream( output );
        try {
            // Data moves in 4096-byte chunks, so memory use stays fixed whatever the size of the
            // stream.
            byte[] buf = new byte[4096];
            int len;
            long size = 0L;
            // read returns -1 at end of stream; with a non-empty buffer it never returns 0, so the
            // loop ends only at end of stream.
            while( ( len = in.read( buf ) ) > 0 ) {
                out.write( buf, 0, len );
                size += len;
            }
            return size;
        } finally {
            // Closing the buffered wrappers also closes the streams passed in, so callers must not
            // reuse them.
            in.close();
            // Closing the output flushes the last partly filled buffer; without it the tail of the
            // data would not reach the file.
            out.close();
        }
    }

    /**
     * Zwraca rozmiar pliku w bajtach.
     *
     * @param path ścieżka pliku
     * @return rozmiar pliku w bajtach
     */
    public static Long fileSize( String path ) {
        // As with getSize, a missing file gives 0.
        return new Long( new File( path ).length() );
    }

    /**
     * Zwraca informacje o podanym pliku.
     *
     * @param path ściezka pliku
     * @return informacje o pliku
     * @throws IOException błąd wejścia / wyjścia
     */
    public static Object[] fileInfo( String path ) throws IOException {
        File f = new File( path );
        // Missing paths and directories give null; otherwise the array holds, in order, the name,
        // canonical path, size as Long, last-modified Date, then canRead, canWrite and isHidden as
        // Booleans.
        if( !f.isFile() || !f.exists() )
            return null;
        else
            return new Object[] {
                        f.getName(),
                        f.getCanonicalPath(),
                        f.length(),
                        new Date( f.lastModified() ),
                        f.canRead(),
                        f.canWrite(),
                        f.isHidden()
                    };
    }

    /**
     * Filename filter used by ls.
     */
    private static class RegexFilenameFilter implements FilenameFilter {

        protected String regex;

        public RegexFilenameFilter( String regex ) {
            this.regex = regex;
        }

        public boolean accept( File dir, String name ) {
            // String.matches needs the whole name to match, so "txt" does not match "a.txt" but
            // ".*\\.txt" does; an invalid pattern throws on the first entry checked.
            return name.matches( regex );
        }

    }

    /**
     * Konwertuje plik na podany kodek.
     *
     * @param input plik wejściowy
     * @param inputCharset nazwa podana kodku źródłowego
     * @param outputCharset nazwa podanego kodku docelowego
     * @return zkonwertowany plik do podanego kodeku
     * @throws UnsupportedEncodingException podano niepoprawny kodek
     */
    public static byte[] convertFile( byte[] input, String inputCharset, String outputCharset ) throws UnsupportedEncodingException {
        // Null input gives null; characters the output charset cannot encode are replaced with
        // that charset's default replacement bytes.
        if( input == null )
            return null;
        else
            return new String( input, inputCharset ).getBytes( outputCharset );
    }

    /**
     * Dekompresuje plik GZIP.
     *
     * @param gzipFile plik GZIP do dekompresji
     * @param targetFile nazwa rozpakowanego pliku
     * @throws FileNotFoundException nie znaleziono pliku
     * @throws IOException błąd wejścia / wyjścia
     */
    public static void decompressGZIP( String gzipFile, String targetFile ) throws FileNotFoundException, IOException {
        // The target is created or truncated, and copyStream closes both the gzip input and the
        // target file.
        copyStream( new GZIPInputStream( new FileInputStream( gzipFile ) ), new FileOutputStream( targetFile ) );
    }

    /**
     * FileWriter encodes with the platform default charset.
     */
    private static void write( String filename, String data, boolean append ) throws IOException {
        FileWriter out = null;
        try {
            // When append is false an existing file is truncated; a missing file is created.
            out = new FileWriter( new File( filename ), append );
            out.write( data );
        } finally {
            if( out != null ) {
                out.close();
            }
        }
    }

    private static void write( String filename, String data, String charset, boolean append ) throws IOException {
        OutputStreamWriter out = null;
        try {
            // An unknown or null charset name throws an unchecked exception here, before the file
            // is opened, so the target is left untouched.
            Charset cs = Charset.forName( charset );
            out = new OutputStreamWriter( new FileOutputStream( new File( filename ), append ), cs );
            out.write( data );
        } finally {
            if( out != null ) {
                out.close();
            }
        }
    }

    /**
     * Bytes are written as given, with no encoding step.
     */
    private static void write( String filename, byte[] data, boolean append ) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream( new File( filename ), append );
            out.write( data );
        } finally {
            if( out != null ) {
                out.close();
            }
        }
    }
}
