package app.util;

/**
 * Column definition class
 *
 */
public class ColumnDef {
    public String columnName;
    public ColumnType columnType;
    public Integer columnSize;

    /**
     * columnSize may be null; all three values are stored as given.
     */
    public ColumnDef(String columnName, ColumnType columnType, Integer columnSize) {
        this.columnName = columnName;
        this.columnType = columnType;
        this.columnSize = columnSize;
    }
}
