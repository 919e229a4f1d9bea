/*
 * Describes where a foreign-key column points, in one of two forms: a resolved Table object, or a
 * bare table name plus referenced column name for a table not held in the schema. Each constructor
 * fills one form and nulls the other. getSQL renders the target as "TABLE(COLUMN)" with an
 * optional cascade clause, and equals compares those rendered strings, so a table-bound target and
 * a name-only target can be equal.
 */
package palio.connectors.schema;

public final class ReferenceTarget {

    private final Table knownTable;
    private final boolean onDeleteCascade;

    private final String unknownTableName;
    private final String unknownTableId;

    public ReferenceTarget(Table knownTable, boolean onDeleteCascade) {
        this.knownTable = knownTable;
        this.onDeleteCascade = onDeleteCascade;
        this.unknownTableName = null;
        this.unknownTableId = null;
    }

    public ReferenceTarget(String unknownTableName, String unknownTableId, boolean onDeleteCascade) {
        this.onDeleteCascade = onDeleteCascade;
        this.knownTable = null;
        this.unknownTableName = unknownTableName;
        this.unknownTableId = unknownTableId;
    }

    public Table getKnownTable() {
        return knownTable;
    }

    public String getUnknownTableName() {
        return unknownTableName;
    }

    public String getUnknownTableId() {
        return unknownTableId;
    }

    public String getTableName() {
        return knownTable != null ? knownTable.getName() : unknownTableName;
    }

    public boolean isOnDeleteCascade() {
        return onDeleteCascade;
    }

    /**
     * For a table-bound target, the column is the first primary key column found by
     * Table.getPrimarySingleKey; for example, ORDERS with primary column ID and cascade on gives
     * "ORDERS(ID) on delete cascade".
     */
    public String getSQL() {
        StringBuilder builder = new StringBuilder(32);
        if ( knownTable != null ) {
            builder.append(knownTable.getName()).append('(');
            if ( knownTable.getPrimarySingleKey() != null ) {
                builder.append(knownTable.getPrimarySingleKey().getName());
            } else {
                builder.append(unknownTableId);
            }
            builder.append(')');
        } else {
            builder.append(unknownTableName).append('(').append(unknownTableId).append(')');
        }
        if ( onDeleteCascade ) {
            builder.append(" on delete cascade");
        }
        return builder.toString();
    }

    /**
     * @param currentSchema
     * @param finalSchema
     * @return true if reference is valid against given schemas
     */
    public boolean isValid(DatabaseSchema currentSchema,DatabaseSchema finalSchema) {
        // A reference fails only when its table is absent from the current schema but present in
        // the final one; a table missing from both counts as valid. Lookup is by exact name key.
        return currentSchema.getTables().containsKey(getTableName())
                || !finalSchema.getTables().containsKey(getTableName());
    }

    @Override
    public boolean equals(Object obj) {
        // Because this compares rendered SQL, targets of equal name, column and cascade flag match
        // regardless of form.
        return obj instanceof ReferenceTarget && getSQL().equals(((ReferenceTarget)obj).getSQL());
    }

    
}
