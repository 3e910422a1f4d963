/*
 * Turns a JSON object into a card config that keeps none of its contents: a null object gives
 * null, and every built instance reports enabled.
 */
package auth;

import org.json.JSONObject;

public class CardConfig {
    private CardConfig() {}

    public static CardConfig parse(JSONObject config) {
        if (config == null) {
            return null;
        }
        try {
            return new CardConfig();
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isEnabled() {
        return true;
    }
}
