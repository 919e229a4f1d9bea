package palio.connectors.schema;

/**
 * Kind of a table constraint; {@link #getValue()} is the SQL text the generators append after
 * "add constraint NAME" (the foreign key text is written by the generators themselves).
 */
public enum ConstraintType {

    PrimaryKey(" primary key"),
    UniqueKey(" unique"),
    ForeingKey(" foreign key");

    private final String value;

    private ConstraintType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
