package dialogs;

/**
 * One choice of a list: the label shown (also used as the key) and the value stored.
 */
public class LookupOption {
    private final String label;
    private final String value;

    public LookupOption(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getText() {
        return label;
    }

    public String getKey() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
