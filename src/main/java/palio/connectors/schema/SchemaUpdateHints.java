package palio.connectors.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SchemaUpdateHints {

    private final Map<String,Map<String,String>> updatesOnColumns = new TreeMap<String,Map<String,String>>();
    private final List<String> globalUpdates = new ArrayList<String>();

    public SchemaUpdateHints() {
    }

    /** Add SQL update to script updating not-null table with null values when setting not null
     * @param table name
     * @param column valid name
     * @param update query to set not null on given column
     */
    public void updateNullValuesIfAlteringToNotNull(String table, String column, String update) {
        Map<String,String> _table = updatesOnColumns.get(table);
        if ( _table == null ) {
            _table = new TreeMap<String, String>();
            updatesOnColumns.put(table, _table);
        }
        _table.put(column, update);
    }

    public String getColumnsToUpdateBeforeAlteringToNotNull(String table, String column) {
        Map<String,String> _table = updatesOnColumns.get(table);
        return _table != null ? _table.get(column) : null;
    }

    public void globalUpdate(String update) {
        globalUpdates.add(update);
    }

    public List<String> getGlobalUpdates() {
        return globalUpdates;
    }

}
