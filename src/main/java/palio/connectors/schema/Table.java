/*
 * Models one database table in memory: columns keyed by name in definition order, an optional
 * multi-column primary key and a list of multi-column unique constraints. The add methods trim and
 * uppercase names and constraint names, then build a TableColumn whose filled constraint fields
 * mark its role as primary, unique, self-referencing parent or foreign. The copy constructor
 * rebinds columns to the new table, and updateReferences then rebinds foreign targets to tables of
 * a given schema.
 */
package palio.connectors.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Table {

    private final String name;

    /**
     * Re-adding an existing name replaces that column but keeps its original position, since
     * LinkedHashMap ordering ignores re-insertion.
     */
    private final Map<String, TableColumn> columns = new LinkedHashMap<String, TableColumn>();

    private MultiColumnConstraint primaryKey;
    private final List<MultiColumnConstraint> uniqueKeys = new ArrayList<MultiColumnConstraint>(2);

    Table(String name) {
        this.name = name;
    }

    /**
     * Columns are recreated with this table as owner, but the constraint objects and each column's
     * ReferenceTarget are the same objects as in the source, so references still point at the
     * source's tables until updateReferences runs.
     */
    Table(Table srcTable) {
        this.name = srcTable.name;
        for ( TableColumn srcColumn : srcTable.getColumns().values()) {
            columns.put(srcColumn.getName(), new TableColumn(this,srcColumn));
        }
        if ( srcTable.primaryKey != null ) {
            this.primaryKey = srcTable.getPrimaryMultiKey();
        }
        for ( MultiColumnConstraint uniqueConstraint : srcTable.getUniqueMultiKeys() ) {
            uniqueKeys.add(uniqueConstraint);
        }
    }

    /** Update references to foreign tables after schema's tables change */
    public void updateReferences( DatabaseSchema schema ) {
        // Targets are looked up by table name. A target bound to a different instance than the
        // schema holds is rebound to the schema's table. A bound target whose table is gone
        // becomes name-only. A name-only target with no matching table stays as it is. The
        // constraint name and cascade flag are carried over in each case.
        for ( TableColumn column : columns.values() ) {
            ReferenceTarget reference = column.getReferenceTarget();
            if ( reference != null ) {
                Table refTable = schema.getTables().get(reference.getTableName());
                if ( refTable != null ) {
                    if ( refTable != reference.getKnownTable() ) {
                        column.setForeignKeyConstraintName(column.getForeignKeyConstraintName(), new ReferenceTarget( refTable, reference.isOnDeleteCascade() ));
                    }
                } else {
                    if ( reference.getKnownTable() != null ) {
                        // The old table must still have a primary column here; otherwise
                        // getPrimarySingleKey returns null and this line throws.
                        column.setForeignKeyConstraintName(column.getForeignKeyConstraintName(), new ReferenceTarget( reference.getKnownTable().getName(), reference.getKnownTable().getPrimarySingleKey().getName(), reference.isOnDeleteCascade() ));
                    }
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public Map<String,TableColumn> getColumns() {
        return columns;
    }

    public TableColumn addColumn( String name, TableColumnDataType dataType, boolean notNull, Object defaultValue ) {
        // For example, " order_id " is stored as "ORDER_ID", which is also its map key.
        name = fix(name);
        TableColumn column = new TableColumn(this, name, dataType, notNull, defaultValue );
        columns.put(name,column);
        return column;
    }

    /**
     * Unlike the public add methods, this keeps the source column's name unnormalized.
     */
    TableColumn addColumn(TableColumn srcColumn) {
        TableColumn copy = new TableColumn(this, srcColumn);
        columns.put(copy.getName(), copy);
        return copy;
    }

    public TableColumn addPrimaryColumn( String name, TableColumnDataType dataType, String constraintName) {
        name = fix(name);
        constraintName = fix(constraintName);
        // Primary columns are always not null with no default; the constraint name becomes the
        // primary key constraint name.
        TableColumn column = new TableColumn(this, name, dataType, true, null, constraintName, null, null, null, null );
        columns.put(name,column);
        return column;
    }

    public TableColumn addUniqueColumn( String name, TableColumnDataType dataType, String constraintName) {
        name = fix(name);
        constraintName = fix(constraintName);
        // Unique columns are forced not null as well.
        TableColumn column = new TableColumn(this, name, dataType, true, null, null, constraintName, null, null, null );
        columns.put(name,column);
        return column;
    }

    public TableColumn addParentColumn( String name, TableColumnDataType dataType, String constraintName) {
        name = fix(name);
        constraintName = fix(constraintName);
        // A parent column is a nullable reference to this same table; its constraint name doubles
        // as the index name.
        TableColumn column = new TableColumn(this, name, dataType, false, null, null, null, constraintName, constraintName, new ReferenceTarget(this, false) );
        columns.put(name,column);
        return column;
    }

    public TableColumn addForeignColumn( String name, TableColumnDataType dataType, String constraintName, Table refTable, boolean notNull, boolean onDeleteCascade ) {
        name = fix(name);
        constraintName = fix(constraintName);
        // Binds the reference to the given Table object, so getSQL resolves the referenced column
        // from that table's primary key.
        TableColumn column = new TableColumn(this, name, dataType, notNull, null, null, null, constraintName, constraintName, new ReferenceTarget(refTable, onDeleteCascade) );
        columns.put(name,column);
        return column;
        
    }

    public TableColumn addForeignColumn( String name, TableColumnDataType dataType, String constraintName, String refTable, String refId, boolean notNull, boolean onDeleteCascade ) {
        name = fix(name);
        constraintName = fix(constraintName);
        // The referenced table and column names are stored as given, without trimming or
        // uppercasing.
        TableColumn column = new TableColumn(this, name, dataType, notNull, null, null, null, constraintName, constraintName, new ReferenceTarget(refTable, refId, onDeleteCascade) );
        columns.put(name,column);
        return column;
        
    }

    public TableColumn addForeignColumn( String name, TableColumnDataType dataType, String constraintName, String refTable, String refId, boolean notNull, Object defaultValue ) {
        name = fix(name);
        constraintName = fix(constraintName);
        // A primitive boolean as the last argument selects the cascade overload; other objects
        // land here, with cascade off and the value as column default.
        TableColumn column = new TableColumn(this, name, dataType, notNull, defaultValue, null, null, constraintName, constraintName, new ReferenceTarget(refTable, refId, false) );
        columns.put(name,column);
        return column;
        
    }

    public MultiColumnConstraint getPrimaryMultiKey() {
        return primaryKey;
    }

    private static List<String> toNames( List<TableColumn> columns ) {
        // Keeps the column order, which becomes the constraint's column order.
        List<String> names = new ArrayList<String>(columns.size());
        for ( TableColumn column : columns ) {
            names.add(column.getName());
        }
        return names;
    }

    void setPrimaryMultiKey(MultiColumnConstraint primaryKey) {
        // Package-level setter that replaces any existing key without the duplicate check of the
        // public overloads.
        this.primaryKey = primaryKey;
    }


    public void setPrimaryMultiKey(String constraintName, List<TableColumn> columns) {
        // A table may get only one multi-column primary key; a second call through either overload
        // throws.
        if ( primaryKey != null ) {
            throw new RuntimeException("Multi column primary key already defined");
        }
        primaryKey = new MultiColumnConstraint(fix(constraintName), toNames(columns));
    }

    public void setPrimaryMultiKey(String constraintName, TableColumn ... columns) {
        // The name is normalized again in the list overload; trimming and uppercasing twice gives
        // the same result.
        setPrimaryMultiKey(fix(constraintName), Arrays.asList(columns));
    }

    public List<MultiColumnConstraint> getUniqueMultiKeys() {
        return uniqueKeys;
    }

    void addUniqueMultiKey(MultiColumnConstraint uniqueMultiKey) {
        uniqueKeys.add(uniqueMultiKey);
    }

    public void addUniqueMultiKey(String constraintName, List<TableColumn> columns) {
        // Unique keys accumulate in call order with no check for duplicates.
        uniqueKeys.add(new MultiColumnConstraint(fix(constraintName), toNames(columns)));
    }

    public void addUniqueMultiKey(String constraintName, TableColumn ... columns) {
        addUniqueMultiKey(fix(constraintName), Arrays.asList(columns));
    }

    public TableColumn getPrimarySingleKey() {
        // Returns the first column, in definition order, carrying a primary key constraint name,
        // or null if none does; the multi-column primary key is not consulted.
        for ( TableColumn column : columns.values() ) {
            if ( column.getPrimaryKeyConstraintName() != null ) {
                return column;
            }
        }
        return null;
    }

    public String getDefaultSequenceName() {
        // For example, table ORDERS gives ORDERS_S.
        return name+"_S";
    }
    
    private static String fix( String name ) {
        // A null name throws here, so every add method needs non-null name and constraint name.
        return name.trim().toUpperCase();
    }
}
