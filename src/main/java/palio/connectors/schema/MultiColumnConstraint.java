/*
 * Models a named constraint over two or more column names. Two constraints are equal when their
 * names match and their column lists have the same size, with every column of one found in the
 * other, so column order does not matter. isCompatibleWith applies the same column test but
 * ignores the name.
 */
package palio.connectors.schema;

import java.util.Collections;
import java.util.List;

public class MultiColumnConstraint {

    private final String constraintName;
    private final List<String> columns;

    public MultiColumnConstraint(String constraintName, List<String> columns) {
        // A list with one column or none throws IllegalArgumentException.
        if ( columns.size() < 2 ) {
            throw new IllegalArgumentException("At least two columns expected");
        }
        this.constraintName = constraintName;
        this.columns = Collections.unmodifiableList(columns);
    }

    public String getConstraintName() {
        return constraintName;
    }

    public List<String> getColumns() {
        return columns;
    }

    /**
     * Joins columns in stored order with ", ", e.g. [A, B] gives "A, B"; the length check leaves
     * out the separator before the first entry.
     */
    public String getColumnsSQL() {
        StringBuilder builder = new StringBuilder(32);
        for ( String column : columns ) {
            if (builder.length() != 0) {
                builder.append(", ");
            }
            builder.append(column);
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final MultiColumnConstraint that = (MultiColumnConstraint) o;

        if (!constraintName.equals(that.constraintName)) {
            return false;
        }
        if (columns.size() != that.columns.size()) {
            return false;
        }
        // Order is ignored here, so ("UK", [A, B]) equals ("UK", [B, A]).
        for ( String column : columns ) {
            if ( !that.columns.contains(column)) {
                return false;    
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Only the name and the column count feed the hash, so constraints that are equal despite
        // a different column order get the same hash.
        return 31 * constraintName.hashCode() + columns.size();
    }

    /**
     * The constraint name is not compared, so ("UK1", [A, B]) is compatible with ("UK2", [B, A]).
     */
    public boolean isCompatibleWith( MultiColumnConstraint that ) {
        if ( this == that ) {
            return true;
        }
        if ( that == null) {
            return false;
        }
        if (columns.size() != that.columns.size()) {
            return false;
        }
        for ( String column : columns ) {
            if ( !that.columns.contains(column)) {
                return false;
            }
        }
        return true;
    }
}
