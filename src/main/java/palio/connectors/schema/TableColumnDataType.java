/*
 * Describes a column's type as a kind plus a size and a scale, built only through the static
 * factories because the constructor is private. The size-less kinds (date, boolean, large binary
 * and large text) are shared constants with size and scale zero. Comparison is looser than exact
 * matching: equals treats a boolean and a one-character fixed text as the same, and
 * isCompatibleWith also lets a larger type accept a smaller one.
 */
package palio.connectors.schema;

public class TableColumnDataType {

    public enum DataType {
        TEXT_VARIABLE,
        TEXT_FIXED,
        TEXT_LARGE,
        NUMBER,
        DATE,
        BOOLEAN,
        BINARY_LARGE,
        BINARY_VARIABLE
    }

    private final DataType dataType;
    /**
     * Length or digit count given to the factory, and zero for the shared size-less constants.
     */
    private final int size;
    private final int scale;

    private TableColumnDataType(DataType dataType, int size, int scale) {
        this.dataType = dataType;
        this.size = size;
        this.scale = scale;
    }

    public DataType getDataType() {
        return dataType;
    }

    public int getSize() {
        return size;
    }

    public int getScale() {
        return scale;
    }

    public static TableColumnDataType v(int size) {
        return new TableColumnDataType(DataType.TEXT_VARIABLE, size, 0);
    }

    public static TableColumnDataType c(int size) {
        return new TableColumnDataType(DataType.TEXT_FIXED, size, 0);
    }

    /**
     * Whole number: n(10) gives NUMBER with size 10 and scale 0.
     */
    public static TableColumnDataType n(int size) {
        return n(size, 0);
    }

    public static TableColumnDataType n(int size, int scale) {
        return new TableColumnDataType(DataType.NUMBER, size, scale);
    }

    public static TableColumnDataType r(int size) {
        return new TableColumnDataType(DataType.BINARY_VARIABLE, size, 0);
    }

    /**
     * d() always returns this one object, so both equals and isCompatibleWith succeed at once on
     * their this == that check.
     */
    private static final TableColumnDataType DATE = new TableColumnDataType(DataType.DATE, 0, 0);

    public static final TableColumnDataType BOOLEAN = new TableColumnDataType(DataType.BOOLEAN, 0, 0);

    private static final TableColumnDataType BLOB = new TableColumnDataType(DataType.BINARY_LARGE, 0, 0);
    
    private static final TableColumnDataType CLOB = new TableColumnDataType(DataType.TEXT_LARGE, 0, 0);

    public static TableColumnDataType d() {
        return DATE;
    }

    public static TableColumnDataType b() {
        return BOOLEAN;
    }

    public static TableColumnDataType blob() {
        return BLOB;
    }

    public static TableColumnDataType clob() {
        return CLOB;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TableColumnDataType that = (TableColumnDataType) o;
        // A boolean and a fixed text of size 1 count as equal in either order, before the strict
        // comparison of scale, size and kind.
        if (dataType == DataType.BOOLEAN && that.dataType == DataType.TEXT_FIXED && that.size == 1) return true;
        if (dataType == DataType.TEXT_FIXED && size == 1 && that.dataType == DataType.BOOLEAN) return true;

        return scale == that.scale &&
                size == that.size &&
                dataType.equals(that.dataType);
    }

    /**
     * Checks whether {@code that} fits into this data type, taking overlapping
     * column types into account.
     *
     * @param that the data type you want to compare
     * @return true, if {@code that} is compatible with this data type.
     */
    public boolean isCompatibleWith(TableColumnDataType that) {
        if (this == that) return true;
        if (that == null) return false;
        if (dataType == DataType.BOOLEAN && that.dataType == DataType.TEXT_FIXED && that.size == 1) return true;
        // In this direction any fixed text of size 1 or more accepts a boolean, so
        // c(5).isCompatibleWith(b()) is true, while equals needs a size of exactly 1.
        if (dataType == DataType.TEXT_FIXED && size >= 1 && that.dataType == DataType.BOOLEAN) return true;
        // The same kind passes when this is at least as large in both size and scale: n(10,2)
        // accepts n(8,2) but not n(8,3), and v(100) rejects v(200); large binary and large text
        // also accept their variable-length forms.
        return (scale >= that.scale && size >= that.size && dataType.equals(that.dataType))
                || (dataType == DataType.BINARY_LARGE && that.dataType == DataType.BINARY_VARIABLE)
                || (dataType == DataType.TEXT_LARGE && that.dataType == DataType.TEXT_VARIABLE);
    }

}
