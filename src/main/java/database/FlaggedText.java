package database;

public class FlaggedText {
    public String text = null;
    public boolean changed = false;
    public boolean isKey = true;

    /**
     * changed always starts false; the constructor sets only text and isKey.
     */
    public FlaggedText(String text, boolean isKey) {
        this.text = text;
        this.isKey = isKey;
    }

}
