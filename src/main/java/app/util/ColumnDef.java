package app.util;

/**
 * Column definition class
 *
 */
public class ColumnDef {
    public String name;
    public ColumnType type;
    public int index;

    /**
     * index is the column's position in the cursor the definition was built from.
     */
    public ColumnDef(String name, ColumnType type, int index) {
        this.name = name;
        this.type = type;
        this.index = index;
    }
}
