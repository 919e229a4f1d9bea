package palio.connectors.schema.generators;

/**
 * Index to be created after a table (unique for the primary and unique key columns).
 */
class TableIndex {

    final String name;
    final String columns;
    final boolean unique;

    TableIndex(String name, String columns, boolean unique) {
        this.name = name;
        this.columns = columns;
        this.unique = unique;
    }
}
