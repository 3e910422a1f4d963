package navigation;

/**
 * A field of a tab's configuration with the default values it gives a new inspection: the first
 * goes to an inspection column or a form data key, the second to a second form data key.
 */
public class FormField {
    public String xmlKey;
    public String xmlKey2;
    public String columnName;
    public String defaultValue;
    public String defaultValue2;

    /** Null when the field has no default value. */
    public static FormField of(String xmlKey, String xmlKey2, String columnName, String defValue1, String defValue2) {
        if (defValue1 == null && defValue2 == null) return null;

        FormField field = new FormField();
        field.xmlKey = xmlKey;
        field.xmlKey2 = xmlKey2;
        field.columnName = columnName;
        field.defaultValue = defValue1;
        field.defaultValue2 = defValue2;
        return field;
    }
}
