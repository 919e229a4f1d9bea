package palio.connectors.schema;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DatabaseSchema {

    public static final Object NOW = "NOW";
    
    private final Map<String,Table> tables = new LinkedHashMap<String, Table>();
    private final Map<String,Table> unmodifiableTables = Collections.unmodifiableMap(tables);
    private final Set<String> sequences = new TreeSet<String>();

    public DatabaseSchema() {
    }

    DatabaseSchema(DatabaseSchema src) {
        for ( Table srcTable : src.getTables().values() ) {
            tables.put(srcTable.getName(), new Table(srcTable));
        }
        for ( String sequence : src.getSequences() ) {
            createSequence(sequence);
        }
        updateReferences();
    }

    /** Create new table
     * @param name of table
     * @return created table
     * @throws RuntimeException if table with same name was already defined
     */
    public Table createTable(String name) {
        name = name.toUpperCase();
        if ( tables.containsKey(name)) {
            throw new RuntimeException("Table already defined: "+ name);
        }
        Table newTable = new Table(name);
        tables.put(name, newTable);
        return newTable;
    }

    /** Create new table together with its default sequence
     * @param name of table
     * @throws RuntimeException if table or sequence with same name was already defined
     * @return created table
     */
    public Table createTableAndSequence(String name) {
        name = name.toUpperCase();
        if ( tables.containsKey(name)) {
            throw new RuntimeException("Table already defined: "+ name);
        }
        Table newTable = new Table(name);
        tables.put(name, newTable);
        if ( !sequences.add(newTable.getDefaultSequenceName())) {
            throw new RuntimeException("Sequences already defined: "+ newTable.getDefaultSequenceName());
        }
        return newTable;
    }

    /** Create table as a copy of existing table
     * @param srcTable table to copy
     * @throws RuntimeException if table with same name was already defined
     * @return created table
     */
    public Table createTable(Table srcTable) {
        final String name = srcTable.getName().toUpperCase();
        if ( tables.containsKey(name)) {
            throw new RuntimeException("Table already defined: "+ name);
        }
        Table newTable = new Table(srcTable);
        tables.put(name, newTable);
        return newTable;
    }

    public void dropTable(Table table) {
        assert tables.get(table.getName()) == table;
        tables.remove(table.getName());
    }

    /**
     * Update references of table columns after changing tables in schema
     */
    public void updateReferences() {
        for ( Table table : tables.values() ) {
            table.updateReferences(this);
        }
    }

    public Map<String,Table> getTables() {
        return unmodifiableTables;
    }

    /** Add sequence
     * @param name of sequence
     * @throws RuntimeException if was already defined
     */
    public void createSequence(String name) {
        name = name.toUpperCase();
        if ( !sequences.add(name)) {
            throw new RuntimeException("Sequences already defined: "+ name);
        }
    }

    public Set<String> getSequences() {
        return sequences;
    }
}
