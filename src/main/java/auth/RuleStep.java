/*
 * Represents one document step in the rule list. Its find rules test OCR lines, its field actions
 * extract values, and its name, code, type and nextcode strings are carried as given. parseSteps
 * builds one step per JSON object and passes the shared region map down to every find rule and
 * action. The constructor replaces null lists with empty ones, so getActions and getFindRules
 * never return null.
 */
package auth;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.StringUtils;

public class RuleStep {
    private RuleStep(String name, String code, String type, String nextCode,
                     ArrayList<FindRule> findRules, ArrayList<FieldAction> actions) {
        // A null name becomes "", so getName never returns null.
        this.name = name == null ? "" : name;
        this.code = code;
        this.type = type;
        this.nextCode = nextCode;
        // parseList and parseActions return null for a missing array, and these replacements keep
        // the lists non-null.
        this.findRules = findRules == null ? new ArrayList<>() : findRules;
        this.actions = actions == null ? new ArrayList<>() : actions;
    }

    private static RuleStep parse(JSONObject obj, HashMap<String, Region> regions) {
        if (obj == null || obj.keys() == null) {
            return null;
        }
        try {
            ArrayList<FindRule> findRules = FindRule.parseList(obj.optJSONArray("find"), regions);
            ArrayList<FieldAction> actions = FieldAction.parseActions(obj.optJSONArray("actions"), regions);
            // optString returns "" for absent keys, and hasCode, hasType and hasNextCode treat ""
            // as not set.
            String name = obj.optString("name", "");
            String code = obj.optString("code");
            String type = obj.optString("type");
            String nextCode = obj.optString("nextcode");
            return new RuleStep(name, code, type, nextCode, findRules, actions);
        } catch (Exception e) {
            return null;
        }
    }

    public static ArrayList<RuleStep> parseSteps(JSONArray rules, HashMap<String, Region> regions) {
        if (rules == null) {
            return null;
        }
        try {
            ArrayList<RuleStep> result = new ArrayList<>();
            for (int i = 0; i < rules.length(); i++) {
                JSONObject jobj = rules.optJSONObject(i);
                // optJSONObject gives null for non-object entries, and parse turns that into a
                // null step, which is skipped.
                RuleStep step = parse(jobj, regions);
                if (step != null) {
                    result.add(step);
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList<FieldAction> getActions() {
        return actions;
    }

    public String getCode() {
        return code;
    }

    public ArrayList<FindRule> getFindRules() {
        return findRules;
    }

    public String getName() {
        return name;
    }

    public String getNextCode() {
        return nextCode;
    }

    public String getType() {
        return type;
    }

    public boolean hasCode() {
        return !StringUtils.isEmpty(code);
    }

    public boolean hasFindRules() {
        // findRules is non-null after construction, so only the size test decides the result.
        return (findRules != null && findRules.size() > 0);
    }

    public boolean hasNextCode() {
        return !StringUtils.isEmpty(nextCode);
    }

    public boolean hasType() {
        return !StringUtils.isEmpty(type);
    }

    protected String name;
    protected ArrayList<FindRule> findRules;
    protected ArrayList<FieldAction> actions;
    protected String code;
    protected String type;
    protected String nextCode;
}
