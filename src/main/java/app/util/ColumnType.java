package app.util;

/**
 * Column type enum
 *
 */

public enum ColumnType {
    /**
     * Value kinds a ColumnDef can declare for its column.
     */
    ColString, ColBoolean, ColInteger, ColBigDecimal, ColUUID, ColDate
}
