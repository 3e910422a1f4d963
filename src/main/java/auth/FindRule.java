/*
 * Tests whether OCR lines identify a document. Each rule carries a regex, a chain of text
 * transforms applied to every line before matching, a region with a match mode, and an optional
 * nested "and" rule. parse builds that chain recursively from JSON and resolves region names
 * through the shared map. matches succeeds when some line's transformed text contains the pattern
 * and the nested rule, if any, also matches the same line list.
 */
package auth;

import android.graphics.Rect;

import app.textparse.DdotsrTransform;
import app.textparse.DmmrTransform;
import app.textparse.DrTransform;
import app.textparse.LcTransform;
import app.textparse.TextRule;
import app.textparse.TrTransform;
import app.textparse.UcTransform;
import app.textparse.VnTransform;
import app.textparse.WsTransform;

import app.ocr.OcrResult.OcrLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.StringUtils;

public class FindRule {
    private FindRule(Region region, String matchMode, String transforms, String pattern,
            FindRule andRule) {
        this.region = region;
        // Any text other than "center" gives Overlap.
        this.matchMode = DocumentRules.parseMatchMode(matchMode);
        this.transforms = parseTransforms(transforms);
        try {
            // An absent "regex" arrives as an empty string, and that pattern finds a match in any
            // text, so such a rule matches any non-empty line list. A syntax error leaves pattern
            // null, and matches then returns false.
            this.pattern = Pattern.compile(pattern);
        } catch (Exception e) {
            this.pattern = null;
        }
        this.andRule = andRule;
    }

    // Codes are separated by '|', ',', '-' or whitespace
    private ArrayList<TextRule> parseTransforms(String transforms) {
        // Transforms keep the order of their codes, and that order is the order they run in
        // matches.
        ArrayList<TextRule> result = new ArrayList<>();
        if (!StringUtils.isEmpty(transforms)) {
            String traUC = transforms.toUpperCase();
            for (String trCd: traUC.split("[\\||,|\\-|\\s]")) {
                String code = trCd.trim();
                // Empty and unknown codes are skipped. DMMR and DMMMR build the same transform.
                switch (code) {
                    case "DDOTSR":
                        result.add(new DdotsrTransform());
                        break;
                    case "DMMR":
                    case "DMMMR":
                        result.add(new DmmrTransform());
                        break;
                    case "DR":
                        result.add(new DrTransform());
                        break;
                    case "LC":
                        result.add(new LcTransform());
                        break;
                    case "TR":
                        result.add(new TrTransform());
                        break;
                    case "UC":
                        result.add(new UcTransform());
                        break;
                    case "VN":
                        result.add(new VnTransform());
                        break;
                    case "WS":
                        result.add(new WsTransform());
                        break;
                }
            }
        }
        return result;
    }

    public static FindRule parse(JSONObject obj, HashMap<String, Region> regions) {
        if (obj == null || obj.keys() == null) {
            return null;
        }
        try {
            String findRegionName = obj.optString("region");
            String matchMode = obj.optString("matchmode", "overlap");
            String transforms = obj.optString("preprocess");
            String pattern = obj.optString("regex");
            JSONObject andObj = obj.optJSONObject("and");
            // Nested "and" objects parse recursively, so rules can chain to any depth. A nested
            // object that yields null leaves andRule null, and this rule then matches on its own
            // pattern alone.
            FindRule andRule = (andObj == null) ? null : FindRule.parse(andObj, regions);
            // Unlike FieldAction, a missing or unknown region does not drop the rule;
            // getRegionRect then returns an empty rectangle.
            Region findRegion = (regions == null) ? null : regions.get(findRegionName);
            return new FindRule(findRegion, matchMode, transforms, pattern, andRule);
        } catch (Exception e) {
            return null;
        }
    }

    public static ArrayList<FindRule> parseList(JSONArray array, HashMap<String, Region> regions) {
        // A null array returns null, which the RuleStep constructor replaces with an empty list.
        if (array == null) {
            return null;
        }
        try {
            ArrayList<FindRule> result = new ArrayList<>();
            // Non-object entries, and objects that parse to null, are left out, so the list holds
            // only built rules.
            for (int i = 0; i < array.length(); i++) {
                JSONObject fObj = array.optJSONObject(i);
                if (fObj != null) {
                    FindRule findRule = FindRule.parse(fObj, regions);
                    if (findRule != null) {
                        result.add(FindRule.parse(fObj, regions));
                    }
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public Rect getRegionRect() {
        // Gives an empty rectangle both when no region was resolved and before the region has been
        // scaled.
        return (region != null) ? region.getRect() : new Rect(0,0,0,0);
    }

    public DocumentRules.MatchMode getMatchMode() {
        return matchMode;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public boolean matches(ArrayList<OcrLine> lines) {
        // The region and match mode take no part in this test; only the transformed text of each
        // line and the pattern decide.
        Pattern pattern = getPattern();
        if (pattern != null) {
            for (OcrLine line: lines) {
                String result = line.getText();
                // Each rule works on the previous output, and the chain stops early once a rule
                // returns an empty string.
                for (TextRule rule : transforms) {
                    result = rule.apply(result);
                    if (result.length() == 0) {
                        break;
                    }
                }
                // find() searches for the pattern anywhere in the text, so pattern "NSW" matches
                // the line "NSW Driver Licence" even though the whole line is longer.
                Matcher m = pattern.matcher(result);
                if (m.find())  {
                   // The nested rule checks the whole line list, not just this line. It is
                   // evaluated again for each matching line until one combination succeeds.
                   if (andRule == null || andRule.matches(lines)) {
                       return true;
                   }
                }
            }
        }
        return false;
    }

    protected Region region;
    protected DocumentRules.MatchMode matchMode;
    protected ArrayList<TextRule> transforms;
    protected Pattern pattern;
    protected FindRule andRule;
}
