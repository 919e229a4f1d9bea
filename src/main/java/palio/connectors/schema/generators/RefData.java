/*
 * Holds a table together with a reference constraint name and whether deletes cascade.
 */
package palio.connectors.schema.generators;

import palio.connectors.schema.Table;

/**
 * Internal data structure
 */
class RefData {

    Table table;
    boolean onDeleteCascade;
    String refConstraintName;
}
