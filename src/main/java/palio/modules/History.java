package palio.modules;

import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;

/**
 * Modul do rejestrowania historii wprowadzanych zmian.
 */
public class History extends Module {

    /**
     * Table used by every overload that takes no history table name. It is protected and not
     * final, so a subclass can assign another name. Its sequence is then this name plus "_s", for
     * example "p_history_s".
     */
    protected String defaultHistoryTableName = "p_history";

    static {
        // The static block runs when the class is loaded and registers this class with
        // ModuleManager under the name "history", so the module can be looked up by that name.
        ModuleManager.registerModule("history", History.class, 2);
    }


    public History(Instance instance, Properties parameters) {
        super(instance, parameters);
    }

    /**
     * Constant string handed back by getVersion.
     */
    private static final String VERSION = "1.2.3";

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Metoda rejestrujaca wprowadzona zmiane w tabeli historii
     *
     * @deprecated
     *
     * @param historyTableName - nazwa tabeli historii
     * @param resourceName - nazwa resusu (tabeli))
     * @param fieldName - nazwa kolumny
     * @param rowID - id zmienionego rekordu
     * @param oldValue - wartosc poprzednia
     * @param newValue - nowa wartosc
     * @param userID - id aktualnego uzytkownika
     * @param extraID - id dodatkowe
     * @throws PalioException
     */
    @Deprecated
    public void recordChanged(String historyTableName, String resourceName, String fieldName, Long rowID, Object oldValue, Object newValue, Long userID, Long extraID) throws PalioException {

        // Both values are compared and stored as their toString forms, so for example an Integer 5
        // and a String "5" count as equal.
        String _oldValue = oldValue==null ? null : oldValue.toString();
        String _newValue = newValue==null ? null : newValue.toString();
        // Nothing is written when the two strings match, including when both are null.
        if (!isDifferent(_oldValue,_newValue)) return; // zatrimuj, jak nic sie nie zmienilo

        SQLConnectable conn = instance.getDataConnector();

        StringBuilder query = new StringBuilder(1024).append("insert into ").append(historyTableName);
        query.append(" (ID, CREATION_TIMESTAMP, CREATION_USER_ID, RESOURCE_NAME, FIELD_NAME, ROW_ID, OLD_VALUE, NEW_VALUE, TOKEN, EXTRA_ID) ");
        // The id comes from the Oracle sequence named after the table with an "_S" suffix, and the
        // timestamp is the database sysdate. Each new row starts with TOKEN -2.
        query.append("values(").append(historyTableName).append("_S.nextval, sysdate, ?, lower(?), lower(?), ?, ?, ?, -2, ?)");
        conn.write(query.toString(),new Object[]{userID,resourceName,fieldName,rowID,_oldValue,_newValue,extraID});

        query = new StringBuilder(1024).append("select ID from ").append(historyTableName);
        query.append(" where  lower(RESOURCE_NAME) = lower(?) ");
        query.append(" and lower(FIELD_NAME) = lower(?) ");
        query.append(" and ROW_ID = ? ");
        query.append(" and NEW_VALUE = ? ");
        query.append(" order by CREATION_TIMESTAMP ");

        // Rows are ordered by CREATION_TIMESTAMP, so the first row read is the earliest matching
        // entry and the last row read is the latest. When _newValue is null the SQL equality never
        // matches, so no rows come back and the tokens stay as inserted.
        LinkedList rows = conn.read(query.toString(), new Object[]{resourceName,fieldName,rowID,_newValue});
        Number firstId = null, lastId = null;

        for (Object row1 : rows) {
            Object[] row = (Object[]) row1;
            if (firstId == null) firstId = (Number) row[ 0 ];
            lastId = (Number) row[ 0 ];
        }

        // With no matching rows, no token is updated.
        if (firstId != null) {

            query = new StringBuilder(1024).append("update ").append(historyTableName).append(" set TOKEN = ? where ID = ?");
            // If exactly one entry has this new value, it keeps -2. Otherwise the earliest entry
            // gets -1, the latest gets 2, and the update at the end sets every entry in between to
            // 0.
            if (firstId.equals(lastId)) {
                conn.write(query.toString(), new Object[]{Long.valueOf(-2), firstId});
            } else {
                conn.write(query.toString(), new Object[]{Long.valueOf(-1), firstId});
                conn.write(query.toString(), new Object[]{Long.valueOf(+2), lastId});

                query = new StringBuilder(1024).append("update ").append(historyTableName).append(" set TOKEN = 0 ");
                query.append(" where  lower(RESOURCE_NAME) = lower(?) ");
                query.append(" and lower(FIELD_NAME) = lower(?) ");
                query.append(" and ROW_ID = ? ");
                query.append(" and NEW_VALUE = ? ");
                query.append(" and ID <> ? ");
                query.append(" and ID <> ? ");
                conn.write(query.toString(), new Object[]{resourceName,fieldName,rowID,_newValue,firstId,lastId});
            }
        }

    }

    /**
     * Prosty compar, zwraca true, dla rownych obiektow
     *
     * @deprecated
     */
    @Deprecated
    public boolean equals(Object oldValue, Object newValue) {
        // Null-aware equality: two nulls are equal, and otherwise the call delegates to
        // oldValue.equals. A null oldValue with a non-null newValue gives false without calling
        // any method.
        if (oldValue == null && newValue == null) return true;
        if (oldValue != null) return oldValue.equals(newValue);
        return false;
    }

    /**
     * Returns true when exactly one side is null, false when both are null, and otherwise the
     * negation of String.equals. For example, ("a", null) gives true and (null, null) gives false.
     */
    protected boolean isDifferent(String value1, String value2) {
        if ((value1 == null && value2 != null) || (value1!= null && value2 == null)) return true;
        else {
            if (value1 == null) return false;
            else return !value1.equals(value2);
        }
    }

    /**
     * Core of every recordChange and recordDateChange overload. It validates the arguments and
     * skips unchanged values. It then inserts one history row with a fresh sequence id and
     * re-marks the token column of all rows sharing this resource, field, row and new value. It
     * returns the new history id, or null when nothing was written.
     */
    public Long recordChange(String connectorName, String historyTableName, String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId, Long extraId, String saveAlways) throws PalioException {

        Long historyRowId = null;

        // brak ktorego z parametrow - nie realizuj
        if (historyTableName == null || resourceName == null || fieldName == null || rowId == null
            ||  "".equals(historyTableName) || "".equals(resourceName) || "".equals(fieldName)) return historyRowId;

        // A null saveAlways is normalised to "", so the test below treats null and empty alike.
        // Any other string, for example "1", forces a row to be written even when the value did
        // not change.
        if (saveAlways == null) saveAlways = ""; // domyslnie

        // nie zapisuj, jak nic sie nie zmienilo (pusty napis jak null), chyba ze ustawiono saveAlways
        if (!isDifferent("".equals(oldValue) ? null : oldValue, "".equals(newValue) ? null : newValue) && "".equals(saveAlways)) {
            return historyRowId;
        }

        // pusty napis zamieniam na null, z pozostalych wartosci usuwam apostrofy
        if (oldValue != null && !"".equals(oldValue)) oldValue = oldValue.replace("'", ""); else oldValue = null;
        if (newValue != null && !"".equals(newValue)) newValue = newValue.replace("'", ""); else newValue = null;

        // Connector
        SQLConnectable connector = ( connectorName == null ? instance.getDataConnector() : (SQLConnectable)instance.getConnector(connectorName) );
        // The id is taken from the sequence first, because it is bound into the insert and
        // returned to the caller.
        historyRowId = connector.getSequence(historyTableName+"_s");

        // Insert historii
        StringBuilder insertQuery = new StringBuilder(1024).append("insert into ");
        insertQuery.append(historyTableName);
        insertQuery.append(" (id, creation_timestamp, creation_user_id, resource_name, field_name, row_id, old_value, new_value, token");
        // The extra_id column and its placeholder are both added only when extraId is non-null.
        // This keeps the placeholder count equal to the parameter array: 9 values with extraId, 8
        // without.
        insertQuery.append( extraId != null ? ", extra_id) " :  ") " );
        insertQuery.append(" values(?,?,?,?,?,?,?,?,-2");
        insertQuery.append( extraId != null ? ",?)" :  ")");

        Object[] params = null;
        // Resource and field names are lowercased before storing. The token queries bind
        // lowercased names as well, so mixed-case callers still match the same rows.
        if (extraId != null) params = new Object[]{historyRowId, new Date(), userId, resourceName.toLowerCase(), fieldName.toLowerCase(), rowId, oldValue, newValue, extraId};
        else params = new Object[]{historyRowId, new Date(), userId, resourceName.toLowerCase(), fieldName.toLowerCase(), rowId, oldValue, newValue};
        connector.write(insertQuery.toString(), params);

        // Select do identyfikacji zmiany
        StringBuilder tokenQueryWhere = new StringBuilder(1024).append(" where resource_name=? and field_name=? and row_id=? ");
        // A null new value has to be matched with "is null", because "= null" matches no row in
        // SQL.
        if (newValue != null) tokenQueryWhere.append(" and new_value='").append(newValue).append("' ");
        else tokenQueryWhere.append(" and new_value is null ");
        // Extra id narrows the group so that entries with different extra ids receive separate
        // tokens.
        if (extraId != null) tokenQueryWhere.append(" and extra_id='").append(extraId).append("' ");

        StringBuilder tokenQuery = new StringBuilder(1024).append("select id from ").append(historyTableName);
        tokenQuery.append(tokenQueryWhere);

        // Only the three placeholders in the where clause are bound here. The new value and extra
        // id are already embedded as literals.
        LinkedList tokenRows = connector.read(tokenQuery.toString(), new Object[]{resourceName.toLowerCase(), fieldName.toLowerCase(), rowId});
        Number firstId = null, lastId = null;

        // The query has no order by, so the loop tracks the minimum and maximum id numerically
        // instead of relying on row order. For ids 7, 3 and 9, firstId ends as 3 and lastId as 9.
        for (Object tokenRow : tokenRows) {
            Object[] row = (Object[]) tokenRow;
            if (firstId == null) firstId = (Number)row[ 0 ];
            if (lastId == null) lastId = (Number)row[ 0 ];
            if (((Number)row[ 0 ]).longValue() < firstId.longValue()) {
                firstId = (Number)row[ 0 ];
            }
            if (((Number)row[ 0 ]).longValue() > lastId.longValue()) {
                lastId = (Number)row[ 0 ];
            }
        }

        // Zmiana identyfikatora zmiany
        if (firstId != null) {
            tokenQuery = new StringBuilder(1024).append("update ").append(historyTableName).append(" set token=? where id=?");
            // A single match keeps -2. Otherwise the smallest id gets -1, the largest gets 2, and
            // every other id in the same group is set to 0 below.
            if (firstId.equals(lastId)) {
                connector.write(tokenQuery.toString(), new Object[]{ -2L, firstId});
            } else {
                connector.write(tokenQuery.toString(), new Object[]{ -1L, firstId});
                connector.write(tokenQuery.toString(), new Object[]{ 2L, lastId});

                // Reuses the same where clause, including its embedded literals. Bind values
                // therefore go in order: the three where parameters first, then the two excluded
                // ids.
                tokenQuery = new StringBuilder(1024).append("update ").append(historyTableName).append(" set token=0 ");
                tokenQuery.append(tokenQueryWhere);
                tokenQuery.append(" and id<>? ");
                tokenQuery.append(" and id<>? ");
                connector.write(tokenQuery.toString(), new Object[]{resourceName.toLowerCase(),fieldName.toLowerCase(),rowId,firstId,lastId});
            }
        }

        // Same sequence id that was used for the insert.
        return historyRowId;
    }

    public Long recordChange(String historyTableName, String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId, Long extraId, String saveAlways) throws PalioException {
        // Uses the default data connector.
        return recordChange(null, historyTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, extraId, saveAlways);
    }

    public Long recordChange(String historyTableName, String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId, Long extraId) throws PalioException {
        return recordChange(null, historyTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, extraId, null);
    }

    public Long recordChange(String historyTableName, String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId) throws PalioException {
        return recordChange(null, historyTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, null, null);
    }

    public Long recordChange(String historyTableName, String resourceName, String fieldName, Long rowId, String oldValue, String newValue) throws PalioException {
        // The user id comes from the "user" module of the instance.
        return recordChange(null, historyTableName, resourceName, fieldName, rowId, oldValue, newValue, ((User)instance.getModule("user")).userID(), null, null);
    }

    public Long recordChange(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, Long userId) throws PalioException {
        String oldValue = null;
        // Reads the current column value from the resource table by id on the default data
        // connector. This happens before the update, so it returns the value being replaced.
        StringBuilder query = new StringBuilder(1024).append("select ").append(fieldName).append(" from ").append(resourceName).append(" where id=?");
        Object[] row = instance.getDataConnector().readLine(query.toString(), new Object[]{rowId});
        // A missing row or a null column leaves oldValue null, so any non-empty newValue counts as
        // a change.
        if (row != null && row[0] != null) oldValue = row[0].toString();

        return recordChange(null, historyTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, null, null);
    }

    public Long recordChange(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        // Reads the old value itself and takes the user id from the "user" module.
        return recordChange(historyTableName, resourceName, fieldName, rowId, newValue, ((User)instance.getModule("user")).userID());
    }

    public Long recordChange(String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId, Long extraId, String saveAlways) throws PalioException {
        // Same as the core call, but on the default history table.
        return recordChange(null, defaultHistoryTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, extraId, saveAlways);
    }

    public Long recordChange(String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId, Long extraId) throws PalioException {
        // The overloads from here on forward to their table-taking counterparts with
        // defaultHistoryTableName.
        return recordChange(defaultHistoryTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, extraId);
    }

    public Long recordChange(String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId) throws PalioException {
        return recordChange(defaultHistoryTableName, resourceName, fieldName, rowId, oldValue, newValue, userId);
    }

    public Long recordChange(String resourceName, String fieldName, Long rowId, String oldValue, String newValue) throws PalioException {
        return recordChange(defaultHistoryTableName, resourceName, fieldName, rowId, oldValue, newValue);
    }

    public Long recordChange(String resourceName, String fieldName, Long rowId, String newValue, Long userId) throws PalioException {
        return recordChange(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, userId);
    }

    public Long recordChange(String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        return recordChange(defaultHistoryTableName, resourceName, fieldName, rowId, newValue);
    }

    /**
     * Rejestruje zmiane dla pola typu "data".
     * Ta wersja wymaga aby nowa wartosc byla podana jako string w formacie dateFormat.
     *
     * @throws palio.PalioException
     */
    public Long recordDateChange(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, String dateFormat, Long userId) throws PalioException {

        String oldValue = null;
        // ----- Odczytuje stara wartosc w formacie dateFormat --------------------------------------
        StringBuilder query = new StringBuilder(1024).append("select to_char(").append(fieldName).append(",'").append(dateFormat).append("') from ").append(resourceName).append(" where id=?");
        Object[] row = instance.getDataConnector().readLine(query.toString(), new Object[]{rowId});
        // A missing row or a null date leaves oldValue null.
        if (row != null && row[0] != null) oldValue = row[0].toString();
        // ------------------------------------------------------------------------------------------
        return recordChange(null, historyTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, null, null);
    }

    public Long recordDateChange(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, String dateFormat) throws PalioException {
        // The user id comes from the "user" module.
        return recordDateChange(historyTableName, resourceName, fieldName, rowId, newValue, dateFormat, ((User)instance.getModule("user")).userID());
    }

    public Long recordDateChange(String resourceName, String fieldName, Long rowId, String newValue, String dateFormat, Long userId) throws PalioException {
        return recordDateChange(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, dateFormat, userId);
    }

    public Long recordDateChange(String resourceName, String fieldName, Long rowId, String newValue, String dateFormat) throws PalioException {
        return recordDateChange(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, dateFormat, ((User)instance.getModule("user")).userID());
    }

    public void modify(String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        // Updates one column of the row with this id. The new value is bound as a parameter, while
        // the table and column names are inserted into the SQL text.
        StringBuilder query = new StringBuilder(1024).append("update ").append(resourceName).append(" set ").append(fieldName).append("=? where id=?");
        instance.getDataConnector().write(query.toString(), new Object[]{newValue, rowId});
    }

    public void modifyAndTrim(String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        // Collapses every whitespace run to one space and trims the ends, so "  a \t b " becomes
        // "a b". A null newValue throws NullPointerException.
        modify(resourceName, fieldName, rowId, newValue.replaceAll("\\s+", " ").trim());
    }

    public void modifyDate(String resourceName, String fieldName, Long rowId, String newValue, String dateFormat) throws PalioException {
        // The string is converted with Oracle to_date using dateFormat, which must be the format
        // newValue is written in.
        StringBuilder query = new StringBuilder(1024).append("update ").append(resourceName).append(" set ").append(fieldName).append("=to_date(?,'").append(dateFormat).append("') where id=?" );
        instance.getDataConnector().write(query.toString(), new Object[]{newValue, rowId});
    }

    public void modifyH(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, Long userId) throws PalioException {
        // The history must be recorded before the update, because recordChange reads the current
        // column value as the old value. If the update ran first, the old and new values would
        // match and no history row would be written.
        recordChange(historyTableName, resourceName, fieldName, rowId, newValue, userId);
        modify(resourceName, fieldName, rowId, newValue);
    }

    public void modifyH(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        // The user id comes from the "user" module.
        modifyH(historyTableName, resourceName, fieldName, rowId, newValue, ((User)instance.getModule("user")).userID());
    }

    public void modifyH(String resourceName, String fieldName, Long rowId, String newValue, Long userId) throws PalioException {
        modifyH(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, userId);
    }

    public void modifyH(String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        modifyH(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, ((User)instance.getModule("user")).userID());
    }

    public void modifyAndTrimH(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, Long userId) throws PalioException {
       // The value is normalised once and passed to both the history and the update, so the stored
       // value and the recorded new value are identical.
       modifyH(historyTableName, resourceName, fieldName, rowId, newValue.replaceAll("\\s+", " ").trim(), userId);
    }

    public void modifyAndTrimH(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        modifyAndTrimH(historyTableName, resourceName, fieldName, rowId, newValue, ((User)instance.getModule("user")).userID());
    }

    public void modifyAndTrimH(String resourceName, String fieldName, Long rowId, String newValue, Long userId) throws PalioException {
        modifyAndTrimH(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, userId);
    }

    public void modifyAndTrimH(String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        modifyAndTrimH(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, ((User)instance.getModule("user")).userID());
    }

    public void modifyDateH(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, String dateFormat, Long userId) throws PalioException {
        // Same order as modifyH: the old date is read before modifyDate overwrites it.
        recordDateChange(historyTableName, resourceName, fieldName, rowId, newValue, dateFormat, userId);
        modifyDate(resourceName, fieldName, rowId, newValue, dateFormat);
    }

    public void modifyDateH(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, String dateFormat) throws PalioException {
        // The user id comes from the "user" module.
        modifyDateH(historyTableName, resourceName, fieldName, rowId, newValue, dateFormat, ((User)instance.getModule("user")).userID());
    }

    public void modifyDateH(String resourceName, String fieldName, Long rowId, String newValue, String dateFormat, Long userId) throws PalioException {
        // The remaining overloads use defaultHistoryTableName.
        modifyDateH(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, dateFormat, userId);
    }

    public void modifyDateH(String resourceName, String fieldName, Long rowId, String newValue, String dateFormat) throws PalioException {
        modifyDateH(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, dateFormat, ((User)instance.getModule("user")).userID());
    }
}
