package palio.modules;

import groovy.lang.Closure;

import java.io.PrintWriter;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import evvotix.modules.PalioParam;

import palio.Constants;
import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.compiler.ReturnException;
import palio.connectors.ConnectorLogConfiguration;
import palio.connectors.DedicatedConnectionSupport;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLConnectableExt;
import palio.connectors.SQLConnector;
import palio.connectors.SQLTransaction;
import palio.modules.core.Module;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamLanguage;
import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

public final class Sql extends Module implements Constants {
    private static final String VERSION = "1.8.0";

    static {
        // Registers this class under the module name "sql" when the class is loaded.
        ModuleManager.registerModule("sql", Sql.class, 2);
    }

    public final String getVersion() {
        return VERSION;
    }

    public Sql(Instance instance, Properties parameters) {
        super(instance, parameters);
    }

    /**
     * Funkcja dla modułu SQL.
     * Zwraca napis zawierajacy klauzulę SQL IN_LIST z podanych wartości <br>
     *
     * @param objects    obiekty
     * @return napis zawierajacy klauzulę in_list
     */
    public static String toInQuery(Object[] objects) {
        // Strings are quoted by default.
        return toInQuery(objects,Boolean.FALSE);
    }

    /**
     * This form always quotes Strings. A null or empty collection gives "()".
     */
    public static String toInQuery(Collection<Object> list) {
        if (list == null || list.size() == 0) return "()";
        StringBuilder buf = new StringBuilder(1024);
        buf.append('(');
        for (Object value : list)
            toInQueryAddValue(buf, value, true);
        // Drops the comma after the last value. The list holds at least one value here, so there
        // is always a comma to drop. Example: ["a", 5] gives ('a',5).
        buf.setLength(buf.length() - 1);
        return buf.append(')').toString();
    }

    /**
     * Appends one value followed by a comma. Only String values are quoted, with each ' doubled.
     * Other objects are appended through toString, and null becomes the bare text null. Example:
     * O'Neil becomes 'O''Neil',.
     */
    private static void toInQueryAddValue(StringBuilder buf, Object value, boolean doApostrophes) {
        // The caller's flag applies only to non-null String values. Numbers, dates and null are
        // never quoted.
        doApostrophes = value != null && doApostrophes && (value instanceof String);
        if (doApostrophes) {
            buf.append('\'');
            buf.append(((String) value).replace("'", "''"));
        } else
            buf.append(value);
        if (doApostrophes)
            buf.append("',");
        else
            buf.append(',');
    }

    /**
     * Funkcja dla modułu SQL.
     * Zwraca napis zawierajacy klauzulę SQL IN_LIST z podanych wartości <br>
     * Jeśli nie chce mieć apostrofów wokół pól typu String to noApostrophes = true.
     * <br>Dla innych typów obiektów apostrofy nie są stosowane.
     *
     * @param objects    obiekty
     * @param noApostrophes czy pominąć apostrofy wokół pól typu String
     * @return napis zawierajacy klauzulę in_list
     */
    public static String toInQuery(Object[] objects, Boolean noApostrophes) {
        if (objects == null || objects.length == 0) return "()";
        // A null noApostrophes counts as false, so Strings are quoted.
        if (noApostrophes == null) noApostrophes = false;
        StringBuilder buf = new StringBuilder(1024);
        buf.append('(');
        // The flag is inverted here: noApostrophes true means values are appended without quotes.
        for (Object object : objects) toInQueryAddValue(buf, object, !noApostrophes);
        buf.setLength(buf.length() - 1);
        return buf.append(')').toString();
    }

    /**
     * Funkcja dla modułu SQL.
     * Zwraca napis zawierajacy klauzulę SQL IN_LIST z podanej tablicy dwuwymiarowej<br>
     *
     * @param result     tablica
     * @param columnID kolumna, ktora bedzie uzywana
     * @return napis zawierajacy klauzulę in_list
     */
    public static String toInQuery(List<Object[]> result, Long columnID) {
        // columnID must be non-null and a valid index in every row. A null or empty list gives
        // "()". Example: rows [[7,"x"],[8,"y"]] with columnID 1 give ('x','y').
        if (result == null || result.size() == 0) return "()";
        StringBuilder buf = new StringBuilder(1024);
        int colID = columnID.intValue();
        buf.append('(');
        for (Object[] row : result)
            toInQueryAddValue(buf, row[colID], true);
        buf.setLength(buf.length() - 1);
        return buf.append(')').toString();
    }

    /**
     * Funkcja dla modułu SQL.
     * Z dwóch rezultatów wykasowuje wiersze z drugiego, jeśli znajdzie powtórzenie w pierwszym,
     * a potem przenosi pozostałe wiersze drugiego do pierwszego.<br>
     * Fajna funkcja dla wyrównywania zapytań
     *
     * @param result1    rezultat pierwszszy
     * @param result2    rezultat drugi
     * @param distinctColunms tablica mówiąca, które pola łączyć ze sobą
     */
    public static void distinctLink(Collection<Object[]> result1, Collection<Object[]> result2, Object[] distinctColunms) {
        // Moves each row of result2 into result1 unless result1 already holds a row equal to it on
        // every listed column. Every row is removed from result2, matched or not, so result2 ends
        // up empty whenever both collections are non-null. Rows moved earlier take part in later
        // comparisons, so duplicates inside result2 collapse to their first occurrence. Example
        // with column 0: result1 [[1,a]] and result2 [[1,b],[2,c],[2,d]] give result1
        // [[1,a],[2,c]].
        if (result1 != null && result2 != null) {
            boolean found = false;
            int col;
            // The elements of distinctColunms must be Long, or the cast below throws
            // ClassCastException. They are used as zero-based column indexes into both rows.
            int[] cols = new int[distinctColunms.length];

            for (int k = 0; k < distinctColunms.length; k++) cols[k] = ((Long) distinctColunms[k]).intValue();

            for (Iterator iter2 = result2.iterator(); iter2.hasNext();) {
                Object[] row2 = (Object[]) iter2.next();
                for (Iterator iter1 = result1.iterator(); iter1.hasNext();) {
                    Object[] row1 = (Object[]) iter1.next();
                    // A row counts as found until some listed column differs. If no columns are
                    // listed, every row of result1 matches, so once result1 holds a row every
                    // remaining row of result2 is dropped.
                    found = true;
                    for (int col1 : cols) {
                        col = col1;
                        Object obj1 = row2[col];
                        Object obj2 = row1[col];
                        // Two nulls count as equal, and a null never equals a non-null. Other
                        // values are compared with equals, so a Long 1 and an Integer 1 do not
                        // match.
                        if (obj1 == null) {
                            if (obj2 != null) {
                                found = false;
                                break;
                            }
                        } else {
                            if (obj2 == null || !obj1.equals(obj2)) {
                                found = false;
                                break;
                            }
                        }

                    }
                    if (found)
                        break;
                }
                // Both branches remove row2 through the iterator. result2 must therefore support
                // Iterator.remove, and result1 must support add.
                if (found)
                    iter2.remove();
                else {
                    iter2.remove();
                    // The row is added only after the inner loop over result1 has finished, so
                    // result1 is never changed while it is being iterated.
                    result1.add(row2);
                }
            }
        }
    }

    /**
     * Funkcja dla modułu SQL.
     * Z dwóch rezultatów wykasowuje wiersze z drugiego, jeśli znajdzie powtórzenie w pierwszym,
     * a potem przenosi pozostałe wiersze drugiego do pierwszego.<br>
     * Fajna funkcja dla wyrównywania zapytań
     *
     * @param result1    rezultat pierwszszy
     * @param result2    rezultat drugi
     */
    public static void distinctLink(Collection<Object[]> result1, Collection<Object[]> result2) {
        // This works like the column-based form above but compares every column, taking the length
        // from each row of result1. Each row of result2 must be at least as long as the rows it is
        // compared with, or ArrayIndexOutOfBoundsException escapes partway through the move.
        if (result1 != null && result2 != null) {
            boolean found = false;
            int i;

            for (Iterator iter2 = result2.iterator(); iter2.hasNext();) {
                Object[] row2 = (Object[]) iter2.next();
                for (Iterator iter1 = result1.iterator(); iter1.hasNext();) {
                    Object[] row1 = (Object[]) iter1.next();
                    found = true;
                    // The comparison length comes from row1. Extra trailing columns in row2 are
                    // ignored when deciding whether two rows match.
                    for (i = 0; i < row1.length; i++) {
                        Object obj1 = row2[i];
                        Object obj2 = row1[i];
                        if (obj1 == null) {
                            if (obj2 != null) {
                                found = false;
                                break;
                            }
                        } else {
                            if (obj2 == null || !obj1.equals(obj2)) {
                                found = false;
                                break;
                            }
                        }
                    }
                    if (found) break;
                }
                if (found)
                    iter2.remove();
                else {
                    iter2.remove();
                    result1.add(row2);
                }
            }
        }
    }

    /**
     * Funkcja dla modułu SQL.
     * Sortuje otrzymany rezultat według podanych kolumn.
     */
    public static void sort(List<Object[]> result, Object[] columnsSort) {
        // Collections.sort is stable, so rows that are equal on all listed columns keep their
        // input order. The list is sorted in place.
        AdvancedRowComparator comparator = new AdvancedRowComparator(columnsSort);
        Collections.sort(result, comparator);
    }

    /**
     * Sorts in place by one column, nulls first. columnSort must be non-null.
     */
    public static void sort(List<Object[]> result, Long columnSort) {
        SimpleRowComparator comparator = new SimpleRowComparator(columnSort);
        Collections.sort(result, comparator);
    }

    /**
     * Keys each row by its value in column columnID. A later row with an equal key replaces the
     * earlier one. A null result leaves the map unchanged, but columnID must be non-null.
     */
    public static void toMap(Map<Object, Object[]> map, Collection<Object[]> result, Long columnID) {
        if (result == null) return;
        Iterator iter = result.iterator();
        int rowID = columnID.intValue();
        while (iter.hasNext()) {
            Object[] row = (Object[]) iter.next();
            // A null key value becomes the String " ". All null-keyed rows therefore share one
            // entry, together with any row whose key is a single space.
            map.put(row[rowID] == null ? " " : row[rowID], row);
        }
    }

    /**
     * Builds a composite String key from the listed columns, joined with no separator. Date values
     * are formatted with the pattern yyyyMMddHmmss, and every other value goes through
     * StringBuffer.append, which writes null as the text null. Because there is no separator,
     * ("ab","c") and ("a","bc") both give the key "abc", and the later row replaces the earlier
     * one.
     */
    public static void toMap(Map<Object, Object[]> map, Collection<Object[]> result, Object[] columnsID) {
        Iterator iter = result.iterator();
        int rowsID[] = new int[columnsID.length];
        // One buffer is reused for every row. It is cleared after each put so that keys do not run
        // into each other.
        StringBuffer key = new StringBuffer(2048);
        int i;
        // The elements of columnsID must be Long column indexes, or the cast throws
        // ClassCastException.
        for (i = 0; i < rowsID.length; i++) rowsID[i] = ((Long) columnsID[i]).intValue();
        while (iter.hasNext()) {
            Object[] row = (Object[]) iter.next();
            for (i = 0; i < rowsID.length; i++)
                key.append(row[rowsID[i]] instanceof Date ? Palio.toString((Date) row[rowsID[i]], "yyyyMMddHmmss") : row[rowsID[i]]);
            map.put(key.toString(), row);
            key.setLength(0);
        }
    }

    public static HashMap<Object,Object[]> toMap(Collection<Object[]> result, Long columnID) {
        HashMap map = new HashMap();
        toMap(map, result, columnID);
        return map;
    }

    public static HashMap<Object,Object[]> toMap(Collection<Object[]> result, Object[] colunmID) {
        HashMap map = new HashMap();
        toMap(map, result, colunmID);
        return map;
    }

    /**
     * TreeMap orders by natural key order. The key column's values must be mutually Comparable,
     * and that includes the String " " used for nulls; otherwise put throws ClassCastException.
     */
    public static TreeMap<Object,Object[]> toSortedMap(Collection<Object[]> result, Long columnsID) {
        TreeMap map = new TreeMap();
        toMap(map, result, columnsID);
        return map;
    }

    /**
     * Composite keys are always Strings, so the map is ordered by the joined text and not column
     * by column. For example, the numbers 10 and 9 give keys "10" and "9", and "10" sorts first.
     */
    public static TreeMap<Object,Object[]> toSortedMap(Collection<Object[]> result, Object[] colunmsID) {
        TreeMap map = new TreeMap();
        toMap(map, result, colunmsID);
        return map;
    }

    /**
     * Funkcja dla modułu SQL.
     * Sposob wykonania transakcji, spowoduje on dodanie nowych konektorów i wykonanie zapytań,
     * wtedy zostaną zatwierdzone lub wycofane.
     */
    public final void transaction(Object[] connectors, PalioCode transactionCode) throws PalioException {
        transaction(connectors, transactionCode, true);
    }

    /**
     * Runs transactionCode inside one SQLTransaction that spans every named connector. A
     * PalioException with error code 1 rolls the whole block back and runs it once more with
     * refresh false, so there are at most two attempts. Any other failure, or a second code 1
     * failure, is rolled back and rethrown through PalioException.putException.
     */
    private final void transaction(Object[] connectors, PalioCode transactionCode, boolean refresh) throws PalioException {
        // Filled in the same order as connectors, so the catch block can ask each connector
        // whether it still reports an open transaction before it allows the retry.
        DedicatedConnectionSupport[] synchronizedConnectors = new DedicatedConnectionSupport[connectors.length];
        ReturnException returnCase = null;
        SQLTransaction transaction = SQLTransaction.start();
        try {
            for (int i = 0; i < connectors.length; i++) {
                // Each element must be a String that names a connector implementing
                // SQLConnectableExt. Otherwise the cast fails, and the Throwable branch rolls back
                // and rethrows.
                synchronizedConnectors[i] = (SQLConnectableExt) instance.getConnector((String) connectors[i]);
                transaction.addConnector(synchronizedConnectors[i]);
            }
            // A return inside the block arrives as ReturnException. It is held here so the work
            // done before the return is still committed, and it is rethrown only after the
            // transaction has stopped.
            try {
                PalioCompiler.tryExecute(transactionCode.code);
            } catch (ReturnException e) {
                returnCase = e;
            }
            // Commit comes before stop. Every path through this method, success or failure, ends
            // with SQLTransaction.stop(), so no transaction started here is left open.
            transaction.commit();
            SQLTransaction.stop();
        } catch (PalioException ex) {
            transaction.rollback();
            SQLTransaction.stop();
            // The retry happens only on the first attempt and only for error code 1. If any
            // connector still reports isTransaction(), the error is rethrown and the block is not
            // run again.
            if (refresh && ex.getCode() == 1) {
                for (int i = 0; i < connectors.length; i++) {
                    if (synchronizedConnectors[i].isTransaction()) throw PalioException.putException(ex);
                }
                // The second run passes refresh false, so a repeated code 1 error is rethrown
                // instead of retried a third time.
                transaction(connectors, transactionCode, false);
                return;
            }
            throw PalioException.putException(ex);
        } catch (Throwable ex) {
            transaction.rollback();
            SQLTransaction.stop();
            throw PalioException.putException(ex);
        }
        // This is reached only after a successful commit and stop, so a return from the block
        // never skips the commit.
        if (returnCase != null) throw returnCase;
    }

    /**
     * Wnętrze dla transakcji dla konektora.
     */
    private void transaction(DedicatedConnectionSupport synchronizedConnector,
                             PalioCode transactionCode, boolean refresh) throws PalioException {
        // This is the single-connector form of the method above. It keeps the same
        // commit-then-stop order and holds ReturnException in the same way. The single retry on
        // error code 1 is allowed only while the connector does not report an open transaction.
        ReturnException returnCase = null;
        SQLTransaction transaction = SQLTransaction.start();
        try {
            transaction.addConnector(synchronizedConnector);
            try {
                PalioCompiler.tryExecute(transactionCode.code);
            } catch (ReturnException e) {
                returnCase = e;
            }
            transaction.commit();
            SQLTransaction.stop();
        } catch (PalioException ex) {
            transaction.rollback();
            SQLTransaction.stop();
            // With refresh false on the second run, any failure there is rethrown.
            if (refresh && ex.getCode() == 1 && !synchronizedConnector.isTransaction()) {
                transaction(synchronizedConnector, transactionCode, false);
                return;
            }
            throw PalioException.putException(ex);
        } catch (Throwable ex) {
            transaction.rollback();
            SQLTransaction.stop();
            throw PalioException.putException(ex);
        }
        if (returnCase != null) throw returnCase;
    }

    /**
     * Funkcja dla modułu SQL. <br>
     * Wykonuje blok statementow, w ramach transakcji.
     */
    public final void transaction(PalioCode transactionCode) throws PalioException {
        // The default data connector must implement DedicatedConnectionSupport, or the cast fails
        // before any transaction begins.
        transaction((DedicatedConnectionSupport) instance.getDataConnector(), transactionCode, true);
    }

    /**
     * Funkcja dla modułu SQL. <br>
     * Wykonuje blok statementow ze zdefiniowanego konektora, w ramach transakcji.
     */
    public final void transaction(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                  PalioCode transactionCode)
            throws PalioException {
        // The named connector must implement DedicatedConnectionSupport, or the cast fails before
        // any transaction begins.
        transaction((DedicatedConnectionSupport) instance.getConnector(connector), transactionCode, true);
    }

    /**
     * Ustawia nowy loger dla konektora, jeśli loggerName==null to usuwa konfigurację
     *
     * @param connector nazwa konektora
     * @param loggerName  nazwa loggera
     */
    public void setDedicatedLogger(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector, String loggerName) {
        // A non-null loggerName sets both the normal logger and the error logger. For example,
        // "db" gives "db" and "db.error". A null loggerName removes the dedicated configuration.
        instance.getConnector(connector).setDedicatedLogConfiguration(
            loggerName != null ? new ConnectorLogConfiguration("", loggerName, loggerName + ".error", true, true, true) : null);
    }

    /**
     * Funkcja dla modułu SQL.
     * Rozpoczyna tranzakcje SQL. Nalezy ja wylaczyc, za pomoca
     * {@link Sql#transactionStop()}.<br>
     * Wszystkie operacje wykonywane przez base powinny być wykonywane w ramach jednego połączenia,
     * zatem należy dodać połączenia
     */
    public final void transactionStart() {
        // This must be paired with transactionStop. commit, rollback and transactionAdd below act
        // on the transaction returned by SQLTransaction.get().
        SQLTransaction.start();
    }

    /**
     * Funkcja dla modułu SQL.
     * Zakanacza tranzakcje SQL włączona za pomoca {@link Sql#transactionStart()}.
     */
    public final void transactionStop() throws PalioException {
        SQLTransaction.stop();
    }

    /**
     * Funkcja dla modułu SQL.
     * Potwierdza zmiany w bazie wykonane w ramach transakcji {@link SQLTransaction}.
     */
    public final void commit() throws PalioException {
        // This acts on the current SQLTransaction, so it belongs between transactionStart and
        // transactionStop.
        SQLTransaction.get().commit();
    }

    /**
     * Funkcja dla modułu SQL.
     * Wycofuje zmiany w bazie wykonane w ramach transakcji {@link SQLTransaction}.
     */
    public final void rollback() throws PalioException {
        SQLTransaction.get().rollback();
    }

    /**
     * Funkcja dla modułu SQL.
     * Dodaje konektor do gotowej transakcji SQL.
     */
    public final void transactionAdd(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector)
            throws PalioException {
        // The connector must implement DedicatedConnectionSupport to join the current transaction.
        SQLTransaction t = SQLTransaction.get();
        t.addConnector((DedicatedConnectionSupport) instance.getConnector(connector));
    }

    /**
     * Funkcja dla modułu SQL.
     * Dodaje tablice konektorow do gotowej transakcji SQL.
     */
    public final void transactionAdd(Object[] connectors)
            throws PalioException {
        // Each element must be a String connector name. A failure stops the loop, and connectors
        // added before it stay in the transaction.
        for (Object connector : connectors) {
            transactionAdd((String) connector);
        }
    }

    /**
     * Funkcja dla modułu SQL.
     * Wykonuje zapytanie 'select' i zwraca rekordy w postaci map.
     */
    public final LinkedList<HashMap> readAsMaps(
        @PalioParam(language = PalioParamLanguage.SQL) String query)
        throws PalioException {
        return instance.getDataConnector().readAsMaps(query);
    }

    /**
     * Funkcja dla modułu SQL.
     * Wykonuje zapytanie 'select' na podanym konektorze i zwraca rekordy w postaci map.
     */
    public final LinkedList<HashMap> readAsMaps(
        @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
        @PalioParam(language = PalioParamLanguage.SQL) String query)
        throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).readAsMaps(query);
    }

    public final LinkedList<HashMap> readAsMaps(
        @PalioParam(language = PalioParamLanguage.SQL) String query,
        Object[] params)
        throws PalioException {
        return instance.getDataConnector().readAsMaps(query, params);
    }

    public final LinkedList<HashMap> readAsMaps(
        @PalioParam(language = PalioParamLanguage.SQL) String query,
        Object[] params,
        Object[] outTypeParams)
        throws PalioException {
        return instance.getDataConnector().readAsMaps(query, params, outTypeParams);
    }

    public final LinkedList<HashMap> readAsMaps(
        @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
        @PalioParam(language = PalioParamLanguage.SQL) String query,
        Object[] params)
        throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).readAsMaps(query, params);
    }

    public final LinkedList<HashMap> readAsMaps(
        @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
        @PalioParam(language = PalioParamLanguage.SQL) String query,
        Object[] params, Object[] outTypeParams)
        throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).readAsMaps(query, params, outTypeParams);
    }

    public final LinkedList<HashMap> readAsMaps(
        @PalioParam(language = PalioParamLanguage.SQL) String query,
        Long start, Long count, String paramNameRowCount)
        throws PalioException {
        // No bind parameters or out types are used, only the start/count window and the row-count
        // variable name.
        return instance.getDataConnector().readAsMaps(query, null, null, start, count, paramNameRowCount);
    }

    public final LinkedList<HashMap> readAsMaps(
        @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
        @PalioParam(language = PalioParamLanguage.SQL) String query,
        Long start, Long count, String paramNameRowCount)
        throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).readAsMaps(query, null, null, start, count, paramNameRowCount);
    }

    public final LinkedList<HashMap> readAsMaps(
        @PalioParam(language = PalioParamLanguage.SQL) String query,
        Object[] params,
        Long start, Long count, String paramNameRowCount)
        throws PalioException {
        return instance.getDataConnector().readAsMaps(query, params, null, start, count, paramNameRowCount);
    }

    public final LinkedList<HashMap> readAsMaps(
        @PalioParam(language = PalioParamLanguage.SQL) String query,
        Object[] params,
        Object[] outTypeParams,
        Long start, Long count, String paramNameRowCount)
        throws PalioException {
        return instance.getDataConnector().readAsMaps(query, params, outTypeParams, start, count, paramNameRowCount);
    }

    public final LinkedList<Object[]> readAsMaps(
        @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
        @PalioParam(language = PalioParamLanguage.SQL) String query,
        Object[] params,
        Long start, Long count, String paramNameRowCount)
        throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).readAsMaps(query,
            params, null, start, count, paramNameRowCount);
    }

    public final LinkedList<Object[]> readAsMaps(
        @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
        @PalioParam(language = PalioParamLanguage.SQL) String query,
        Object[] params,
        Object[] outTypeParams,
        Long start, Long count, String paramNameRowCount)
        throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).readAsMaps(query,
            params, outTypeParams, start, count, paramNameRowCount);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code linkedlist<object[]> Sql.read(String query, Object[] params, Object[] outTypeParams)}<br>
     * Funkcja wykonuje operacje 'select' z przekazanym przez query
     * ciagiem znakow sql, a nastepnie zwraca zbior.<br>
     * Parametry params(?) przekazuje sie w tablicy parametrow. <br>
     * Wyniki z 'selecta' umieszczane sa w {@code LinkedList<Object[]>}.<br>
     * Kazdy element tej kolekcji jest obiektem {@code Object[]}, co przedstawia rekord.
     * Dlugosc tego rekordu jest rowna liczbie kolumn pobranych z SELECTA.<br>
     */
    public final LinkedList<Object[]> read(@PalioParam(language = PalioParamLanguage.SQL) String query)
            throws PalioException {
        return instance.getDataConnector().read(query);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code linkedlist<object[]> Sql.read(String query, Object[] params, Object[] outTypeParams)}<br>
     * Funkcja wykonuje operacje 'select' z przekazanym przez query
     * ciagiem znakow sql, a nastepnie zwraca zbior.<br>
     * Parametry params(?) przekazuje sie w tablicy parametrow. <br>
     * Wyniki z 'selecta' umieszczane sa w {@code LinkedList<Object[]>}.<br>
     * Kazdy element tej kolekcji jest obiektem {@code Object[]}, co przedstawia rekord.
     * Dlugosc tego rekordu jest rowna liczbie kolumn pobranych z SELECTA.<br>
     */
    public final LinkedList<Object[]> read(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                           @PalioParam(language = PalioParamLanguage.SQL) String query)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).read(query);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code linkedlist<object[]> Sql.read(String query, Object[] params, Object[] outTypeParams)}<br>
     * Funkcja wykonuje operacje 'select' z przekazanym przez query
     * ciagiem znakow sql, a nastepnie zwraca zbior.<br>
     * Parametry params(?) przekazuje sie w tablicy parametrow. <br>
     * Wyniki z 'selecta' umieszczane sa w {@code LinkedList<Object[]>}.<br>
     * Kazdy element tej kolekcji jest obiektem {@code Object[]}, co przedstawia rekord.
     * Dlugosc tego rekordu jest rowna liczbie kolumn pobranych z SELECTA.<br>
     */
    public final LinkedList<Object[]> read(@PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params)
            throws PalioException {
        return instance.getDataConnector().read(query, params);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code linkedlist<object[]> Sql.read(String query, Object[] params, Object[] outTypeParams)}<br>
     * Funkcja wykonuje operacje 'select' z przekazanym przez query
     * ciagiem znakow sql, a nastepnie zwraca zbior.<br>
     * Parametry params(?) przekazuje sie w tablicy parametrow. <br>
     * Wyniki z 'selecta' umieszczane sa w {@code LinkedList<Object[]>}.<br>
     * Kazdy element tej kolekcji jest obiektem {@code Object[]}, co przedstawia rekord.
     * Dlugosc tego rekordu jest rowna liczbie kolumn pobranych z SELECTA.<br>
     */
    public final LinkedList<Object[]> read(@PalioParam(language = PalioParamLanguage.SQL) String query,
                                           Object[] params, Object[] outTypeParams)
            throws PalioException {
        return instance.getDataConnector().read(query, params, outTypeParams);
    }

    public final LinkedList<Object[]> read(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                           @PalioParam(language = PalioParamLanguage.SQL) String query,
                                           Object[] params)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).read(query, params);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code linkedlist<object[]> Sql.read(String query, Object[] params, Object[] outTypeParams)}<br>
     * Funkcja wykonuje operacje 'select' z przekazanym przez query
     * ciagiem znakow sql, a nastepnie zwraca zbior.<br>
     * Parametry params(?) przekazuje sie w tablicy parametrow. <br>
     * Wyniki z 'selecta' umieszczane sa w {@code LinkedList<Object[]>}.<br>
     * Kazdy element tej kolekcji jest obiektem {@code Object[]}, co przedstawia rekord.
     * Dlugosc tego rekordu jest rowna liczbie kolumn pobranych z SELECTA.<br>
     */
    public final LinkedList<Object[]> read(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                           @PalioParam(language = PalioParamLanguage.SQL) String query,
                                           Object[] params, Object[] outTypeParams)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).read(query, params, outTypeParams);
    }

    /**
     * Funkcja dla modułu SQL.<br>
     * Funkcja jak wyzej, tylko pobierany jest fragment rezultatu wyznaczony przez start i count.
     */
    public final LinkedList<Object[]> read(@PalioParam(language = PalioParamLanguage.SQL) String query,
                                           Long start, Long count,
                                           @PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramNameRowCount)
            throws PalioException {
        return instance.getDataConnector().read(query, null, null, start, count, paramNameRowCount);
    }

    public final LinkedList<Object[]> read(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                           @PalioParam(language = PalioParamLanguage.SQL) String query,
                                           Long start, Long count,
                                           @PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramNameRowCount)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).read(query, null, null, start, count, paramNameRowCount);
    }

    /**
     * Funkcja dla modułu SQL.<br>
     * Funkcja jak wyzej, tylko pobierany jest fragment rezultatu wyznaczony przez start i count.
     */
    public final LinkedList<Object[]> read(@PalioParam(language = PalioParamLanguage.SQL) String query,
                                           Object[] params, Long start, Long count,
                                           @PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramNameRowCount)
            throws PalioException {
        return instance.getDataConnector().read(query, params, null, start, count, paramNameRowCount);
    }

    /**
     * Funkcja dla modułu SQL.<br>
     * Funkcja jak wyzej, tylko pobierany jest fragment rezultatu wyznaczony przez start i count.
     */
    public final LinkedList<Object[]> read(@PalioParam(language = PalioParamLanguage.SQL) String query,
                                           Object[] params, Object[] outTypeParams,
                                           Long start, Long count,
                                           @PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramNameRowCount)
            throws PalioException {
        return instance.getDataConnector().read(query, params, outTypeParams, start, count, paramNameRowCount);
    }

    public final LinkedList<Object[]> read(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                           @PalioParam(language = PalioParamLanguage.SQL) String query,
                                           Object[] params,
                                           Long start, Long count,
                                           @PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramNameRowCount)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).read(query, params, null,
            start, count, paramNameRowCount);
    }

    public final LinkedList<Object[]> read(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                           @PalioParam(language = PalioParamLanguage.SQL) String query,
                                           Object[] params, Object[] outTypeParams,
                                           Long start, Long count,
                                           @PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String paramNameRowCount)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).read(query, params, outTypeParams,
            start, count, paramNameRowCount);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code void Sql.read(String rowParamName, String query, PalioCode code)}<br>
     * Działa jak read(), jednak pobierany rekord jest od razu przypisywany do rowParam,
     * a następnie wykonywane jest code.
     */
    public final void read(
        @PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String rowParamName,
        @PalioParam(language = PalioParamLanguage.SQL) String query,
        PalioCode code)
        throws PalioException {
        // Each fetched row is assigned to the variable named rowParamName, and code then runs for
        // that row.
        instance.getDataConnector().read(rowParamName, query, code);
    }

    public final void read(
        @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
        @PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String rowParamName,
        @PalioParam(language = PalioParamLanguage.SQL) String query,
        PalioCode code)
        throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(rowParamName, query, code);
    }

    public void read(
        @PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String rowParamName,
        @PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params,
        PalioCode code)
        throws PalioException {
        instance.getDataConnector().read(rowParamName, query, params, code);
    }

    public void read(
        @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
        @PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String rowParamName,
        @PalioParam(language = PalioParamLanguage.SQL) String query,
        Object[] params,
        PalioCode code)
        throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(rowParamName, query, params, code);
    }

    public void read(
        @PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String rowParamName,
        @PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params, Object[] outTypeParams,
        PalioCode code)
        throws PalioException {
        instance.getDataConnector().read(rowParamName, query, params, outTypeParams, code);
    }

    public void read(
        @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
        @PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String rowParamName,
        @PalioParam(language = PalioParamLanguage.SQL) String query,
        Object[] params, Object[] outTypeParams,
        PalioCode code)
        throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(rowParamName, query, params, outTypeParams, code);
    }

    public void read(
        @PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String rowParamName,
        @PalioParam(language = PalioParamLanguage.SQL) String query,
        Long start, Long count,
        PalioCode code)
        throws PalioException {
        instance.getDataConnector().read(rowParamName, query, null, null, start, count, code);
    }

    public void read(
        @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
        @PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String rowParamName,
        @PalioParam(language = PalioParamLanguage.SQL) String query,
        Long start, Long count,
        PalioCode code)
        throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(rowParamName, query, null, null, start, count, code);
    }

    public void read(
        @PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String rowParamName,
        @PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params,
        Long start, Long count,
        PalioCode code)
        throws PalioException {
        instance.getDataConnector().read(rowParamName, query, params, null, start, count, code);
    }

    public void read(
        @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
        @PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String rowParamName,
        @PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params,
        Long start, Long count,
        PalioCode code)
        throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(rowParamName, query, params, null, start, count, code);
    }

    public void read(
        @PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String rowParamName,
        @PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params, Object[] outTypeParams,
        Long start, Long count,
        PalioCode code)
        throws PalioException {
        instance.getDataConnector().read(rowParamName, query, params, outTypeParams, start, count, code);
    }

    public void read(
        @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
        @PalioParam(meaning = PalioParamMeaning.GLOBAL_OR_LOCAL_VARIABLE) String rowParamName,
        @PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params, Object[] outTypeParams,
        Long start, Long count,
        PalioCode code)
        throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).
            read(rowParamName, query, params, outTypeParams, start, count, code);
    }

    /**
     * The Groovy closure is passed unchanged to the connector's read.
     */
    public final void read(@PalioParam(language = PalioParamLanguage.SQL) String query, Closure code)
            throws PalioException {
        instance.getDataConnector().read(query, code);
    }

    public final void read(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                           @PalioParam(language = PalioParamLanguage.SQL) String query,
                           Closure code)
            throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(query, code);
    }


    public void read(@PalioParam(language = PalioParamLanguage.SQL) String query,
                     Object[] params,
                     Closure code)
        throws PalioException {
        instance.getDataConnector().read(query, params, code);
    }

    public void read(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                     @PalioParam(language = PalioParamLanguage.SQL) String query,
                     Object[] params,
                     Closure code)
        throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(query, params, code);
    }

    public void read(@PalioParam(language = PalioParamLanguage.SQL) String query,
                     Object[] params, Object[] outTypeParams,
                     Closure code)
        throws PalioException {
        instance.getDataConnector().read(query, params, outTypeParams, code);
    }

    public void read(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                     @PalioParam(language = PalioParamLanguage.SQL) String query,
                     Object[] params,
                     Object[] outTypeParams,
                     Closure code)
        throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(query, params, outTypeParams, code);
    }

    public void read(@PalioParam(language = PalioParamLanguage.SQL) String query,
                     Long start, Long count,
                     Closure code)
        throws PalioException {
        instance.getDataConnector().read(query, null, null, start, count, code);
    }

    public void read(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                     @PalioParam(language = PalioParamLanguage.SQL) String query,
                     Long start, Long count,
                     Closure code)
        throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(query, null, null, start, count, code);
    }

    public void read(@PalioParam(language = PalioParamLanguage.SQL) String query,
                     Object[] params,
                     Long start, Long count,
                     Closure code)
        throws PalioException {
        instance.getDataConnector().read(query, params, null, start, count, code);
    }

    public void read(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                     @PalioParam(language = PalioParamLanguage.SQL) String query,
                     Object[] params,
                     Long start, Long count,
                     Closure code)
        throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(query, params, null, start, count, code);
    }

    public void read(@PalioParam(language = PalioParamLanguage.SQL) String query,
                     Object[] params, Object[] outTypeParams,
                     Long start, Long count,
                     Closure code)
        throws PalioException {
        instance.getDataConnector().read(query, params, outTypeParams, start, count, code);
    }

    public void read(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                     @PalioParam(language = PalioParamLanguage.SQL) String query,
                     Object[] params,
                     Object[] outTypeParams,
                     Long start, Long count,
                     Closure code)
        throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(query, params, outTypeParams, start, count, code);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code Object[] readLine(String query)}<br>
     * Funkcja wykonuje operacje 'select' z przekazanym przez query
     * ciagiem znakow sql, a nastepnie zwraca pierwszy rekord.<br>
     */
    public final Object[] readLine(@PalioParam(language = PalioParamLanguage.SQL) String query)
            throws PalioException {
        return instance.getDataConnector().readLine(query);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code Object[] readLine(String query)}<br>
     * Funkcja wykonuje operacje 'select' z przekazanym przez query
     * ciagiem znakow sql, a nastepnie zwraca pierwszy rekord.<br>
     */
    public final Object[] readLine(@PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params)
            throws PalioException {
        return instance.getDataConnector().readLine(query, params);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code Object[] readLine(String query)}<br>
     * Funkcja wykonuje operacje 'select' z przekazanym przez query
     * ciagiem znakow sql, a nastepnie zwraca pierwszy rekord.<br>
     */
    public final Object[] readLine(@PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params, Object[] outTypeParams)
            throws PalioException {
        return instance.getDataConnector().readLine(query, params, outTypeParams);
    }

    public final Object[] readLine(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                   @PalioParam(language = PalioParamLanguage.SQL) String query)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).readLine(query);
    }

    public final Object[] readLine(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                   @PalioParam(language = PalioParamLanguage.SQL) String query,
                                   Object[] params)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).readLine(query, params);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code Object[] readLine(String query)}<br>
     * Funkcja wykonuje operacje 'select' z przekazanym przez query
     * ciagiem znakow sql, a nastepnie zwraca pierwszy rekord.<br>
     */
    public final Object[] readLine(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                   @PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params, Object[] outTypeParams)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).readLine(query, params, outTypeParams);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code HashMap readLineAsMap(String query)}<br>
     * Funkcja wykonuje operacje 'select' z przekazanym przez query
     * ciagiem znakow sql, a nastepnie zwraca hashmape.<br>
     */
    public final HashMap readLineAsMap(@PalioParam(language = PalioParamLanguage.SQL) String query)
            throws PalioException {
        return instance.getDataConnector().readLineAsMap(query);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code HashMap readLineAsMap(String query)}<br>
     * Funkcja wykonuje operacje 'select' z przekazanym przez query
     * ciagiem znakow sql, a nastepnie zwraca hashmape.<br>
     */
    public final HashMap readLineAsMap(@PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params)
            throws PalioException {
        return instance.getDataConnector().readLineAsMap(query, params);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code HashMap readLineAsMap(String query)}<br>
     * Funkcja wykonuje operacje 'select' z przekazanym przez query
     * ciagiem znakow sql, a nastepnie zwraca hashmape.<br>
     */
    public final HashMap readLineAsMap(@PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params, Object[] outTypeParams)
            throws PalioException {
        return instance.getDataConnector().readLineAsMap(query, params, outTypeParams);
    }

    public final HashMap readLineAsMap(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                       @PalioParam(language = PalioParamLanguage.SQL) String query)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).readLineAsMap(query);
    }

    public final HashMap readLineAsMap(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                       @PalioParam(language = PalioParamLanguage.SQL) String query,
                                       Object[] params)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).readLineAsMap(query, params);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code HashMap readLineAsMap(String query)}<br>
     * Funkcja wykonuje operacje 'select' z przekazanym przez query
     * ciagiem znakow sql, a nastepnie zwraca hashmape.<br>
     */
    public final HashMap readLineAsMap(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                       @PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params,
                                       Object[] outTypeParams)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).readLineAsMap(query, params, outTypeParams);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code Long writeReturn(String query)}<br>
     * Nieco analogiczna do executeUpdate dla DB_Stmt'a
     * Funkcja wykonuje operacje 'write' z rekordem sql, a nastepnie zwraca ilosc
     * rkordow, na ktorych operacja sie wykonala.
     */
    public final Long writeReturn(@PalioParam(language = PalioParamLanguage.SQL) String query)
            throws PalioException {
        // The row count from write is taken through intValue and returned as a Long.
        return new Long(instance.getDataConnector().write(query).intValue());
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code Long writeReturn(String query)}<br>
     * Nieco analogiczna do executeUpdate dla DB_Stmt'a
     * Funkcja wykonuje operacje 'write' z rekordem sql, a nastepnie zwraca ilosc
     * rkordow, na ktorych operacja sie wykonala.
     */
    public final Long writeReturn(@PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params)
            throws PalioException {
        return new Long(instance.getDataConnector().write(query, params).intValue());
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code Long writeReturn(String query)}<br>
     * Nieco analogiczna do executeUpdate dla DB_Stmt'a
     * Funkcja wykonuje operacje 'write' z rekordem sql, a nastepnie zwraca ilosc
     * rkordow, na ktorych operacja sie wykonala.
     */
    public final Long writeReturn(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                  @PalioParam(language = PalioParamLanguage.SQL) String query)
            throws PalioException {
        return new Long(((SQLConnectable) instance.getConnector(connector)).write(query).intValue());
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code Long writeReturn(String query)}<br>
     * Nieco analogiczna do executeUpdate dla DB_Stmt'a
     * Funkcja wykonuje operacje 'write' z rekordem sql, a nastepnie zwraca ilosc
     * rkordow, na ktorych operacja sie wykonala.
     */
    public final Long writeReturn(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                  @PalioParam(language = PalioParamLanguage.SQL) String query,
                                  Object[] params)
            throws PalioException {
        return new Long(((SQLConnectable) instance.getConnector(connector)).write(query, params).intValue());
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code void write(String query)}<br>
     * Nieco analogiczna do executeUpdate dla DB_Stmt'a
     * Funkcja wykonuje operacje 'write' z rekordem sql.
     */
    public final void write(@PalioParam(language = PalioParamLanguage.SQL) String query)
            throws PalioException {
        instance.getDataConnector().write(query);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code void write(String query)}<br>
     * Nieco analogiczna do executeUpdate dla DB_Stmt'a
     * Funkcja wykonuje operacje 'write' z rekordem sql.
     */
    public final void write(@PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params)
            throws PalioException {
        instance.getDataConnector().write(query, params);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code void write(String query)}<br>
     * Nieco analogiczna do executeUpdate dla DB_Stmt'a
     * Funkcja wykonuje operacje 'write' z rekordem sql.
     */
    public final void write(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                            @PalioParam(language = PalioParamLanguage.SQL) String query)
            throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).write(query);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code void write(String query)}<br>
     * Nieco analogiczna do executeUpdate dla DB_Stmt'a
     * Funkcja wykonuje operacje 'write' z rekordem sql.
     */
    public final void write(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                            @PalioParam(language = PalioParamLanguage.SQL) String query,
                            Object[] params)
            throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).write(query, params);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code void writeBatch(Object[] queries)}<br>
     * Funkcja wykonuje operacje 'write' z rekordami sql.
     */
    public final void writeBatch(@PalioParam(language = PalioParamLanguage.SQL) Object[] queries)
        throws PalioException {
        instance.getDataConnector().write(queries);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code void writeBatch(String connector, Object[] queries)}<br>
     * Funkcja wykonuje operacje 'write' z rekordami sql.
     */
    public final void writeBatch(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                 @PalioParam(language = PalioParamLanguage.SQL) Object[] queries)
            throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).write(queries);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code void writeClob(String selectClob, String data)}<br>
     * Funkcja wykonuje zapis danych w postaci 'text'a.
     */
    public final void writeClob(@PalioParam(language = PalioParamLanguage.SQL) String selectClob, String data)
            throws PalioException {
        instance.getDataConnector().writeLob(selectClob, data);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code void writeClob(String selectClob, String data)}<br>
     * Funkcja wykonuje zapis danych w postaci 'text'a.
     */
    public final void writeClob(@PalioParam(language = PalioParamLanguage.SQL) String selectClob, Object[] selectParams, String data)
        throws PalioException {
        instance.getDataConnector().writeLob(selectClob, selectParams, data);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code void writeClob(String selectClob, String data)}<br>
     * Funkcja wykonuje zapis danych w postaci 'text'a.
     */
    public final void writeClob(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                @PalioParam(language = PalioParamLanguage.SQL) String selectClob, String data)
            throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).writeLob(selectClob, data);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code void writeClob(String selectClob, String data)}<br>
     * Funkcja wykonuje zapis danych w postaci 'text'a.
     */
    public final void writeClob(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                @PalioParam(language = PalioParamLanguage.SQL) String selectClob,
                                Object[] selectParams, String data)
            throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).writeLob(selectClob, selectParams, data);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code void writeBlob(String selectBlob, byte[] data)}<br>
     * Funkcja wykonuje zapis danych w postaci tablicy byte'ów.
     */
    public final void writeBlob(@PalioParam(language = PalioParamLanguage.SQL) String selectBlob, byte[] data)
            throws PalioException {
        instance.getDataConnector().writeLob(selectBlob, data);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code void writeBlob(String selectBlob, byte[] data)}<br>
     * Funkcja wykonuje zapis danych w postaci tablicy byte'ów.
     */
    public final void writeBlob(@PalioParam(language = PalioParamLanguage.SQL) String selectBlob,
                                Object[] selectParams, byte[] data)
            throws PalioException {
        instance.getDataConnector().writeLob(selectBlob, selectParams, data);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code void writeBlob(String selectBlob, byte[] data)}<br>
     * Funkcja wykonuje zapis danych w postaci tablicy byte'ów.
     */
    public final void writeBlob(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                @PalioParam(language = PalioParamLanguage.SQL) String selectBlob, byte[] data)
            throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).writeLob(selectBlob, data);
    }

    /**
     * Funkcja dla modułu SQL.
     * {@code void writeBlob(String selectBlob, byte[] data)}<br>
     * Funkcja wykonuje zapis danych w postaci tablicy byte'ów.
     */
    public final void writeBlob(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                @PalioParam(language = PalioParamLanguage.SQL) String selectBlob,
                                Object[] selectParams, byte[] data)
            throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).writeLob(selectBlob, selectParams, data);
    }

    /**
     * Funkcja dla modułu SQL.
     * wykonuje blok PL/SQL w bazie oraca procedure typu out bez parametrów
     *
     * @param query zapytanie
     * @return zwraca tablice obiektow
     */
    public final Object[] execute(@PalioParam(language = PalioParamLanguage.SQL) String query)
            throws PalioException {
        return instance.getDataConnector().executePL_SQL(query, null, null);
    }

    /**
     * Funkcja dla modułu SQL.
     * wykonuje blok PL/SQL w bazie oraca procedure typu out bez parametrów
     *
     * @param query zapytanie
     * @return zwraca tablice obiektow
     */
    public final Object[] execute(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                  @PalioParam(language = PalioParamLanguage.SQL) String query)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).executePL_SQL(query, null, null);
    }

    /**
     * Funkcja dla modułu SQL.
     * wykonuje blok PL/SQL w bazie oraca procedure typu out z parametrami
     *
     * @param query        zapytanie
     * @param params       tablica wkładowanych parametrów do procedury
     *                     jeśli null to procedura bez parametrów wywoływana
     * @param outTypeParams parametry wychodzące
     * @return zwraca tablice obiektow
     */
    public final Object[] execute(@PalioParam(language = PalioParamLanguage.SQL) String query,
                                  Object[] params, Object[] outTypeParams)
            throws PalioException {
        return instance.getDataConnector().executePL_SQL(query, params, outTypeParams);
    }

    /**
     * Funkcja dla modułu SQL.
     * wykonuje blok PL/SQL w bazie oraca procedure typu out z parametrami
     *
     * @param query        zapytanie
     * @param params       tablica wkładowanych parametrów do procedury
     *                     jeśli null to procedura bez parametrów wywoływana
     * @param outTypeParams parametry wychodzące
     * @return zwraca tablice obiektow
     */
    public final Object[] execute(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                  @PalioParam(language = PalioParamLanguage.SQL) String query,
                                  Object[] params, Object[] outTypeParams)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).executePL_SQL(query, params, outTypeParams);
    }

    /**
     * Funkcja dla modułu SQL.
     * Wykonuje blok PL/SQL w bazie, okazuje się być odrobinę inna wersja od funkcji powyżej
     *
     * @param query zapytanie
     * @param outType typ wychodzący
     * @return zwraca wynik funkcji
     */

    public final Object executeFunction(@PalioParam(language = PalioParamLanguage.SQL) String query, String outType)
            throws PalioException {
        return instance.getDataConnector().executeFunction(query, null, outType);
    }

    /**
     * Funkcja dla modułu SQL.
     * Wykonuje blok PL/SQL w bazie, okazuje się być odrobinę inna wersja od funkcji powyżej
     *
     * @param query zapytanie
     * @param outType typ wychodzący
     * @return zwraca wynik funkcji
     */
    public final Object executeFunction(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                        @PalioParam(language = PalioParamLanguage.SQL) String query, String outType)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).executeFunction(query, null, outType);
    }

    /**
     * Funkcja dla modułu SQL.
     * Wykonuje blok PL/SQL w bazie, okazuje się być odrobinę inna wersja od funkcji powyżej
     *
     * @param query zapytanie
     * @param params tablica wkładowanych parametrów do procedury
     *               jeśli null to procedura bez parametrów wywoływana
     * @param outType typ wychodzący
     * @return zwraca wynik funkcji
     */
    public final Object executeFunction(@PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params, String outType)
            throws PalioException {
        return instance.getDataConnector().executeFunction(query, params, outType);
    }

    /**
     * Funkcja dla modułu SQL.
     * Wykonuje blok PL/SQL w bazie, okazuje się być odrobinę inna wersja od funkcji powyżej
     *
     * @param query zapytanie
     * @param params tablica wkładowanych parametrów do procedury
     *               jeśli null to procedura bez parametrów wywoływana
     * @param outType typ wychodzący
     * @return zwraca wynik funkcji
     */
    public final Object executeFunction(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                        @PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params, String outType)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).executeFunction(query, params, outType);
    }

    /**
     * Funkcja dla modułu SQL.
     * wykonuje blok PL/SQL w bazie oraca procedure typu out bez parametrów.
     *
     * @param query zapytanie
     */
    public final void executeProcedure(String query)
            throws PalioException {
        instance.getDataConnector().executeProcedure(query, null, null);
    }

    /**
     * Funkcja dla modułu SQL.
     * wykonuje blok PL/SQL w bazie oraca procedure typu out bez parametrów.
     *
     * @param query zapytanie
     */
    public final void executeProcedure(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                       @PalioParam(language = PalioParamLanguage.SQL) String query)
            throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).executeProcedure(query, null, null);
    }

    /**
     * Funkcja dla modułu SQL.
     * wykonuje blok PL/SQL w bazie oraz procedure typu out z parametrami.
     *
     * @param query  zapytanie
     * @param params tablica wkładowanych parametrów do procedury,
     *               jeśli <code>null</code> to procedura bez parametrów wywoływana.
     *
     * @return zwraca tablica obiektów z wynikami procedury
     */
    public final Object[] executeProcedure(@PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params)
            throws PalioException {
        return instance.getDataConnector().executeProcedure(query, params, null);
    }

    /**
     * Funkcja dla modułu SQL.
     * wykonuje blok PL/SQL w bazie oraz procedure typu out z parametrami.
     *
     * @param query       zapytanie
     * @param params      tablica wkładowanych parametrów do procedury,
     *                    jeśli <code>null</code> to procedura bez parametrów wywoływana.
     * @param outTypeParams parametry wychodzące.
     * @return zwraca tablica obiektów z wynikami procedury
     */
    public final Object[] executeProcedure(@PalioParam(language = PalioParamLanguage.SQL) String query,
                                           Object[] params, Object[] outTypeParams)
            throws PalioException {
        return instance.getDataConnector().executeProcedure(query, params, outTypeParams);
    }

    /**
     * Funkcja dla modułu SQL.
     * wykonuje blok PL/SQL w bazie oraz procedure typu out z parametrami.
     *
     * @param query  zapytanie
     * @param params tablica wkładowanych parametrów do procedury,
     *               jeśli <code>null</code> to procedura bez parametrów wywoływana
     *
     * @return zwraca tablica obiektów z wynikami procedury
     */
    public final Object[] executeProcedure(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                           @PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).executeProcedure(query, params, null);
    }

    /**
     * Funkcja dla modułu SQL.
     * wykonuje blok PL SQL w bazie oraz procedure typu out z parametrami.
     *
     * @param query       zapytanie
     * @param params      tablica wkładowanych parametrów do procedury,
     *                    jeśli <code>null</code> to procedura bez parametrów wywoływana.
     * @param outTypeParams parametry wychodzące.
     * @return zwraca tablica obiektów z wynikami procedury
     */
    public final Object[] executeProcedure(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                                           @PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params,
                                           Object[] outTypeParams)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).executeProcedure(query, params, outTypeParams);
    }

    /**
     * Funkcja dla modułu SQL.
     * Ta funkcja pozwala na pobranie następnej wartości z danej sekwencji.
     */
    public Long getSequence(String sequenceName) throws PalioException {
        return instance.getDataConnector().getSequence(sequenceName);
    }

    /**
     * Funkcja dla modułu SQL.
     * Ta funkcja pozwala na pobranie następnej wartości z danej sekwencji.
     */
    public Long getSequence(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector, String sequenceName) throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).getSequence(sequenceName);
    }

    /**
     * Funkcja dla modułu SQL.
     * Funkcja działa podobnie do {@link Sql#readLine(String)}, wykonuje operacje 'select' z przekazanym przez query
     * ciagiem znakow sql, a nastepnie zwraca czy zostala zwrocona pierwsza wartosc, czy null.<br>
     */
    public Boolean exists(@PalioParam(language = PalioParamLanguage.SQL) String query) throws PalioException {
        // Returns true whenever readLine gives a row, even one whose columns are all null. It
        // returns false only when readLine returns null.
        return readLine(query) != null ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Funkcja dla modułu SQL.
     * Funkcja działa podobnie do {@link Sql#readLine(String, Object[])},
     *
     * @see Sql#exists(String)
     */
    public Boolean exists(@PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params) throws PalioException {
        return readLine(query, params) != null ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Funkcja dla modułu SQL.
     *
     * @see Sql#exists(String)
     */
    public Boolean exists(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                          @PalioParam(language = PalioParamLanguage.SQL) String query) throws PalioException {
        return readLine(connector, query) != null ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Funkcja dla modułu SQL.
     *
     * @see Sql#exists(String, Object[])
     */
    public Boolean exists(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
                          @PalioParam(language = PalioParamLanguage.SQL) String query, Object[] params) throws PalioException {
        return readLine(connector, query, params) != null ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Funkcja dla modułu SQL.
     * Ta funkcja pozwala na pobranie informacji dotyczących danej bazy danych
     */
    public DatabaseMetaData getMetaData() throws PalioException {
        return instance.getDataConnector().getMetaData();
    }

    /**
     * Funkcja dla modułu SQL.
     * Ta funkcja pozwala na pobranie informacji dotyczących danej bazy danych
     */
    public DatabaseMetaData getMetaData(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).getMetaData();
    }

    /**
     * Funkcja dla modułu SQL.
     * Ta funkcja pozwala pobrać tablice wynikową zapytan
     */
    public ResultSet getResultSet() throws PalioException {
        return instance.getDataConnector().getResultSet();
    }

    /**
     * Funkcja dla modułu SQL.
     * Ta funkcja pozwala pobrać tablice wynikową zapytan
     */
    public ResultSet getResultSet(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).getResultSet();
    }

    public ResultSetMetaData getResultMetaData() throws PalioException {
        return instance.getDataConnector().getResultSetMetaData();
    }

    public ResultSetMetaData getResultMetaData(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).getResultSetMetaData();
    }

    public String getConnectorType(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
        // The numeric connector type is translated to its name through the table from
        // SQLConnector.getConnectorTypes().
        int connectorType = ((SQLConnectable) instance.getConnector(connector)).getType();
        return (String) SQLConnector.getConnectorTypes().get(connectorType);
    }

    public boolean isConnectorExist(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName) {
        return instance.isConnectorExist(connectorName);
    }

    /**
     * Returns the names of all connector types in that same table.
     */
    public Collection getConnectorTypes() {
        return SQLConnector.getConnectorTypes().values();
    }

    public Boolean needWriteLob()
            throws PalioException {
        return instance.getDataConnector().needWriteLob();
    }

    public Boolean needWriteLob(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector)
            throws PalioException {
        SQLConnectable conn = (SQLConnectable) instance.getConnector(connector);
        return conn.needWriteLob();
    }

    public void setSqlLogging(Boolean sqlDebug)
            throws PalioException {
        // sqlDebug is unboxed, so a null value throws NullPointerException. Enabling installs a
        // fresh empty list and discards any earlier log. Disabling sets it to null, so
        // getSqlFullLog then returns null. This acts on Instance.getCurrent(), not on the module's
        // instance field.
        if (sqlDebug)
            Instance.getCurrent().setSqlDebug(new LinkedList<>());
        else
            Instance.getCurrent().setSqlDebug(null);
    }

    public Collection getSqlFullLog()
            throws PalioException {
        return Instance.getCurrent().getSqlDebug();
    }

    public String getUrl() {
        return instance.getDataConnector().getUrl();
    }

    public String getUrl(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) {
        return instance.getConnector(connector).getUrl();
    }

    public final void copyTable(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorFrom,
                                @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorTo,
                                String table, Boolean printProgress)
            throws PalioException {
        copyTable(connectorFrom, connectorTo, table, null, null, printProgress);
    }

    public final void copyTable(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorFrom,
                                @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorTo,
                                String table, String where, Boolean printProgress)
            throws PalioException {
        copyTable(connectorFrom, connectorTo, table, null, where, printProgress);
    }


    /**
     * Copies rows from table on connectorFrom into the table of the same name on connectorTo. If
     * columns is null, the column list is read from the source metadata. The where text is
     * appended verbatim after the keyword where. All inserts run in one transaction on the target
     * and commit once at the end, so a single failed insert rolls back every row written by this
     * call.
     */
    public final void copyTable(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorFrom,
                                @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorTo,
                                String table, String columns, String where, Boolean printProgress)
            throws PalioException {
        SQLConnector connFrom = (SQLConnector) instance.getConnector(connectorFrom);
        final SQLConnector connTo = (SQLConnector) instance.getConnector(connectorTo);
        final boolean print = Boolean.TRUE.equals(printProgress);
        final PrintWriter out = Instance.getCurrent().getWriter();
        StringBuilder builder = new StringBuilder(1024);
        String userName = null;

        if (columns == null) {
            try {
                DatabaseMetaData dbMetaData = connFrom.getMetaData();
                // On Oracle the table name is uppercased and the schema is limited to the
                // connecting user. Other connectors pass a null schema, which JDBC getColumns
                // treats as no schema filter.
                if (connFrom.getType() == SQLConnectable.ORACLE) {
                    // The uppercased name is also used in the select and insert text built below.
                    table = table.toUpperCase();
                    userName = dbMetaData.getUserName();
                }
                ResultSet resCol = dbMetaData.getColumns(null, userName, table, "%");
                ArrayList<String> cols = new ArrayList<String>(64);
                while (resCol.next())
                    cols.add(resCol.getString("COLUMN_NAME"));
                for (String column : cols)
                    builder.append(column).append(',');
                // If no columns are found, for example for an unknown table or a name in the wrong
                // case, an error is raised instead of building a query with an empty column list.
                if (builder.length() == 0)
                    throw new PalioException("Can't get table description " + table);
                // Drops the trailing comma. Example: columns ID and NAME give "ID,NAME".
                builder.setLength(builder.length() - 1);
                columns = builder.toString();
            } catch (SQLException e) {
                throw new PalioException("Can't get table description " + table, e);
            }
        }

        // The same builder is reused for the select text and then for the insert text.
        builder.setLength(0);
        builder.append("select ").append(columns);
        builder.append(" from ").append(table);
        if (where != null)
            builder.append(" where ").append(where);
        final String queryFrom = builder.toString();


        builder.setLength(0);
        builder.append("insert into ").append(table).append(" (");
        builder.append(columns);
        builder.append(") values (");
        int commasCount = 0;
        // The number of placeholders is the comma count plus one. Example: "a,b,c" has two commas,
        // giving values (?, ?, ?). This assumes columns is a plain comma-separated list, because a
        // comma inside an expression would add an extra placeholder.
        for (int tmp = columns.indexOf(','); tmp > 0; tmp = columns.indexOf(',', tmp + 1))
            commasCount++;
        for (int i = 0; i < commasCount; i++)
            builder.append("?, ");
        builder.append("?)");
        final String queryTo = builder.toString();

        // Progress is written as HTML to the writer of the current instance, not to a log.
        if (print) {
            out.print("<br>Copying table ");
            out.println(table);
            out.println("<br>");
            out.println(queryFrom);
            out.println("<br>");
            out.println(queryTo);
            out.println("<br>");
        }
        try {
            // The target transaction is opened before reading, so every insert made by the reader
            // joins it.
            connTo.transactionStart();
            // Each source row is passed unchanged as the bind parameters of the insert, so the
            // value order follows the shared columns list. The value returned is the row count
            // reported by read.
            int result = connFrom.read(new SQLConnectable.QueryReader() {
                public void read(Object[] row)
                    throws PalioException
                {
                    connTo.write(queryTo, row);
                    // With print set, one dot is written per copied row.
                    if (print) out.print('.');
                }
            }, queryFrom);
            connTo.commit();
            if (print) {
                out.print("<br>Copied ");
                out.print(result);
                out.print(" records from table ");
                out.println(table);
            }
        } catch (PalioException e) {
            // Only a PalioException triggers rollback here. transactionStop in the finally block
            // runs on every path, including other exceptions.
            connTo.rollback();
            if (print) {
                out.print("Writing exception: ");
                out.println(e);
            }
            // The error is logged against the module's instance and then rethrown unchanged.
            Logger.error(instance, "Copying table " + table + " exception", e);
            throw e;
        } finally {
            connTo.transactionStop();
        }
    }

    /**
     * Returns one row per column, laid out as [table_name, column_name, type_name, column_size,
     * decimal_digits, is_nullable], with the same layout from both branches. initSize is only the
     * starting capacity of the list.
     */
    private final List<Object[]> scanTables(SQLConnector conn, String tableNamePattern, String columnNamePattern, int initSize)
            throws PalioException {
        String userName = null;
        try {
            DatabaseMetaData dbMetaData = conn.getMetaData();
            // On Oracle the schema is limited to the connecting user. Elsewhere null means
            // getColumns applies no schema filter.
            if (conn.getType() == SQLConnectable.ORACLE)
                userName = dbMetaData.getUserName();
            final ArrayList<Object[]> cols = new ArrayList<Object[]>(initSize);
            // PostgreSQL reads information_schema directly. The result is limited to base tables
            // of schema public and ordered by table name, then column position.
            if (conn.getType() == SQLConnectable.POSTGRESQL) {
                conn.fastRead(new SQLConnectable.QueryReader() {
                    public void read(Object[] tmpRow)throws PalioException {
                        Object[] row = new Object[6];
                        row[0] = tmpRow[0];
                        row[1] = tmpRow[1];
                        row[2] = tmpRow[2];
                        // The column size is the first non-null of character_maximum_length,
                        // numeric_precision and datetime_precision, or 0L if all are null.
                        // Example: varchar(40) gives 40, and numeric(10,2) gives 10.
                        if (tmpRow[6] !=null) row[3] = tmpRow[6];
                        else if (tmpRow[3] !=null) row[3] = tmpRow[3];
                        else if (tmpRow[7] !=null) row[3] = tmpRow[7];
                        else row[3] = 0L;
                        // A null numeric_scale becomes 0L, matching getLong in the JDBC branch,
                        // which returns 0 for SQL NULL.
                        row[4] = tmpRow[4] == null? 0L : tmpRow[4];
                        row[5] = tmpRow[5];
                        cols.add(row);
                    }
                }, "select table_name, column_name, data_type, numeric_precision, numeric_scale, is_nullable, character_maximum_length, datetime_precision from information_schema.columns where table_name like ? and column_name like ? and table_name in (select table_name from information_schema.tables where table_type = 'BASE TABLE' and table_schema = 'public') order by table_name, ordinal_position",
                        tableNamePattern, columnNamePattern);
            }
            else {
                // Table and column names are getColumns search patterns, where % matches any
                // sequence of characters.
                ResultSet resCol = dbMetaData.getColumns(null, userName, tableNamePattern, columnNamePattern);
                while (resCol.next()) {
                    Object[] row = new Object[] {
                            resCol.getString("TABLE_NAME"),
                            resCol.getString("COLUMN_NAME"),
                            resCol.getString("TYPE_NAME"),
                            resCol.getLong("COLUMN_SIZE"),
                            resCol.getLong("DECIMAL_DIGITS"),
                            resCol.getString("IS_NULLABLE")
                    };
                    cols.add(row);
                }
            }
            return cols;
        } catch (SQLException e) {
            throw new PalioException("Can't get tables description " + tableNamePattern, e);
        }
    }
    
    /**
     * Pobiera informacje o tabeli
     * Returns: [table_name][column_name][type_name][column_size][decimal_digits][is_nullable]
     */
    public final List<Object[]> scanTable(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String  connector, String table)
            throws PalioException {
        SQLConnector conn = (SQLConnector) instance.getConnector(connector);
        // Oracle stores unquoted identifiers in upper case, so a lower-case name would match
        // nothing. All columns of the table are returned.
        if (conn.getType() == SQLConnectable.ORACLE) table = table.toUpperCase();
        return scanTables(conn, table, "%", 64);
    }
    
    public final List<Object[]> scanTables(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String  connector)
            throws PalioException {
        SQLConnector conn = (SQLConnector) instance.getConnector(connector);
        // Scans every table and every column visible to the connector, using a larger initial
        // capacity.
        return scanTables(conn, "%", "%", 1024);
    }

    /**
     * Orders rows by one column with nulls first. Two Strings are compared through a Collator for
     * the current instance's locale. Any other pair uses compareTo, so both values must be
     * Comparable with each other, or ClassCastException escapes from the sort.
     */
    private static final class SimpleRowComparator implements Comparator {
        /**
         * The collator is built when the comparator is created, so Instance.getCurrent() must be
         * set at that moment.
         */
        private final Collator collator = Collator.getInstance(Instance.getCurrent().getInstance().getLocale());
        private final int col;

        SimpleRowComparator(Long columnSort) {this.col = columnSort.intValue(); }

        @SuppressWarnings({"unchecked"})
        public int compare(Object o1, Object o2) {
            Object[] row1 = (Object[]) o1;
            Object[] row2 = (Object[]) o2;
            if (row1[col] == null) {
                if (row2[col] == null) return 0;
                return -1;
            }
            else if (row2[col] == null) return 1;
            Comparable r1 = (Comparable) row1[col];
            Comparable r2 = (Comparable) row2[col];
            return (r1 instanceof String && r2 instanceof String ?
                collator.compare((String) r1, (String) r2) : r1.compareTo(r2));
        }
    }

    /**
     * Orders rows by several columns in the given order, with later columns breaking ties and
     * nulls first in each column. columnsSort must be non-empty and hold Long indexes. Strings use
     * the locale Collator, and other values use compareTo.
     */
    private static final class AdvancedRowComparator implements Comparator {
        private final Collator collator = Collator.getInstance(Instance.getCurrent().getInstance().getLocale());
        private final int[] cols;

        AdvancedRowComparator(Object[] columnsSort) {
            cols = new int[columnsSort.length];
            for (int i = 0; i < cols.length; i++)
                cols[i] = ((Long) columnsSort[i]).intValue();
        }

        @SuppressWarnings({"unchecked"})
        private int compare(Object[] row1, Object[] row2, int column) {
            int col = cols[column];
            int result;
            if (row1[col] == null) {
                if (row2[col] == null) {
                    // Two nulls tie on this column, so the comparison moves to the next listed
                    // column. Recursion depth is at most the number of columns.
                    column++;
                    return (column < cols.length ? compare(row1, row2, column) : 0);
                }
                return -1;
            }
            else if (row2[col] == null) return 1;
            Comparable r1 = (Comparable) row1[col];
            Comparable r2 = (Comparable) row2[col];
            result = (r1 instanceof String && r2 instanceof String ?
                    collator.compare((String) r1, (String) r2) : r1.compareTo(r2));
            // A tie on this column defers to the next one. A tie on every column returns 0.
            if (result == 0) {
                column++;
                return (column < cols.length ? compare(row1, row2, column) : 0);
            }
            else return result;
        }

        public int compare(Object o1, Object o2) {
            Object[] row1 = (Object[]) o1;
            Object[] row2 = (Object[]) o2;
            return compare(row1, row2, 0);
        }
    }
}
