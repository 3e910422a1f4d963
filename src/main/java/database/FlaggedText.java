package database;

public class FlaggedText {
    public String text = null;
    public boolean changed = false;
    public boolean enabled = true;

    /**
     * changed always starts false; the constructor sets only text and enabled.
     */
    public FlaggedText(String t, boolean e) {
        text = t;
        enabled = e;
    }

}
