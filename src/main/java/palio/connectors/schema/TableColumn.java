/*
 * Holds one column of a Table: name, type, default, nullability, optional primary, unique and
 * foreign key constraint names, an index name and a foreign reference target. Which of these are
 * non-null marks the column's role: Table.getPrimarySingleKey tests the primary name and
 * Table.updateReferences tests the reference target. Owner table and name are fixed for the
 * column's life; the other attributes are mutable.
 */
package palio.connectors.schema;

public class TableColumn {

    private final Table table;

    private final String name;
    private TableColumnDataType dataType;
    private Object defaultValue;
    private boolean notNull;
    private String primaryKeyConstraintName;
    private String uniqueKeyConstraintName;
    private String foreignKeyConstraintName;
    private String indexName;
    private ReferenceTarget referenceTarget;

    /**
     * Rebinds the column to a new owner while reusing the source's ReferenceTarget object, so the
     * reference still names whatever Table the source pointed at.
     */
    public TableColumn( Table table, TableColumn copy ) {
        this.table = table;
        this.name = copy.name;
        this.dataType = copy.dataType;
        this.defaultValue = copy.defaultValue;
        this.notNull = copy.notNull;
        this.primaryKeyConstraintName = copy.primaryKeyConstraintName;
        this.uniqueKeyConstraintName = copy.uniqueKeyConstraintName;
        this.foreignKeyConstraintName = copy.foreignKeyConstraintName;
        this.indexName = copy.indexName;
        this.referenceTarget = copy.referenceTarget;
    }

    public TableColumn(Table table, String name, TableColumnDataType dataType, boolean notNull, Object defaultValue) {
        this(table, name, dataType, notNull, defaultValue, null, null, null, null, null);
    }

    /**
     * Values are stored exactly as given; Table's add methods normalize names before calling this.
     */
    public TableColumn(Table table, String name, TableColumnDataType dataType, boolean notNull, Object defaultValue, String primaryKeyConstraintName, String uniqueKeyConstraintName, String foreignKeyConstraintName, String indexName, ReferenceTarget referenceTarget) {
        this.table = table;
        this.name = name;
        this.dataType = dataType;
        this.defaultValue = defaultValue;
        this.notNull = notNull;
        this.primaryKeyConstraintName = primaryKeyConstraintName;
        this.uniqueKeyConstraintName = uniqueKeyConstraintName;
        this.foreignKeyConstraintName = foreignKeyConstraintName;
        this.indexName = indexName;
        this.referenceTarget = referenceTarget;
    }

    /**
     * Package-level, so only schema classes can reach the owning table.
     */
    Table getTable() {
        return table;
    }

    public String getName() {
        return name;
    }

    public void setDataType(TableColumnDataType dataType) {
        this.dataType = dataType;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public TableColumnDataType getDataType() {
        return dataType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public boolean isNotNull() {
        return notNull;
    }

    public ReferenceTarget getReferenceTarget() {
        return referenceTarget;
    }

    public String getPrimaryKeyConstraintName() {
        return primaryKeyConstraintName;
    }

    public String getUniqueKeyConstraintName() {
        return uniqueKeyConstraintName;
    }

    public String getForeignKeyConstraintName() {
        return foreignKeyConstraintName;
    }

    public String getIndexName() {
        return indexName;
    }

    /**
     * Changing this name does not touch the table's multi-column primary key.
     */
    public void setPrimaryKeyConstraintName(String primaryKeyConstraintName) {
        this.primaryKeyConstraintName = primaryKeyConstraintName;
    }

    public void setUniqueKeyConstraintName(String uniqueKeyConstraintName) {
        this.uniqueKeyConstraintName = uniqueKeyConstraintName;
    }

    /**
     * Name and target are set together because a foreign key needs both; updateReferences passes
     * the current name back to swap only the target, and a null target removes the column from
     * that rebinding.
     */
    public void setForeignKeyConstraintName(String foreignKeyConstraintName, ReferenceTarget referenceTarget ) {
        this.foreignKeyConstraintName = foreignKeyConstraintName;
        this.referenceTarget = referenceTarget;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

}
