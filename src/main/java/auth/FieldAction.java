/*
 * Describes how one named field is pulled out of OCR lines. parse reads a JSON action and binds it
 * to a region from the shared map. The first call to applyFilter, applyMatch or applyPostprocess
 * lazily builds three things: a line filter and a text extractor, both chosen by the lowercase
 * filter name or by a constant value, and a postprocess chain of text rules. Callers narrow lines
 * with applyFilter, extract a string with applyMatch and tidy it with applyPostprocess. The built
 * steps are cached on the instance and reused for every later call.
 */
package auth;

import android.graphics.Rect;

import app.textparse.AddressLineExtractor;
import app.textparse.CardPatterns;
import app.textparse.DdotsrTransform;
import app.textparse.DmmrTransform;
import app.textparse.DrTransform;
import app.textparse.EmptyLineFilter;
import app.textparse.LastLineFilter;
import app.textparse.LcTransform;
import app.textparse.LineFilter;
import app.textparse.NswNameExtractor;
import app.textparse.NthLineFilter;
import app.textparse.NullLineFilter;
import app.textparse.NullLineFilterAlt;
import app.textparse.PassThroughLineFilter;
import app.textparse.PostcodeExtractor;
import app.textparse.QldAddressLineExtractor;
import app.textparse.QldPostcodeExtractor;
import app.textparse.RegexPatterns;
import app.textparse.RulePatterns;
import app.textparse.StateExtractor;
import app.textparse.TallestLineFilter;
import app.textparse.TextPatterns;
import app.textparse.TextProcessor;
import app.textparse.TextRule;
import app.textparse.TrTransform;
import app.textparse.UcTransform;
import app.textparse.VicAddressLineExtractor;
import app.textparse.VicLastNameExtractor;
import app.textparse.VicLicenceNumberExtractor;
import app.textparse.VicPostcodeExtractor;
import app.textparse.VicStateExtractor;
import app.textparse.VnTransform;
import app.textparse.WsTransform;

import app.ocr.OcrResult.OcrLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.StringUtils;

public class FieldAction {
    private FieldAction(String key, Region region, DocumentRules.MatchMode matchMode,
                            String filter, String preprocess, String postprocess,
                            String regex, int verifyCount, boolean optional,
                            String optionalUnless, String constant) {
        this.key = key;
        this.region = region;
        this.matchMode = matchMode;
        // Stored lowercase so the switch in initSteps matches whatever letter case the JSON used,
        // e.g. "AusAddLine1" selects the "ausaddline1" case.
        this.filter = filter == null ? null : filter.toLowerCase();
        this.preprocess = preprocess;
        this.postprocess = postprocess;
        this.verifyCount = verifyCount;
        this.optional = optional;
        this.optionalUnless = optionalUnless;
        this.constant = constant;
        // Pattern.compile throws on bad syntax. The catch leaves pattern null, so the field falls
        // back to the RulePatterns branch instead of failing the whole parse.
        try {
            // An empty regex is never compiled, so pattern also stays null when "regex" is absent.
            if (!StringUtils.isEmpty(regex)) {
                this.pattern = Pattern.compile(regex);
            }
        } catch (Exception e) {
            this.pattern = null;
        }
    }

    // Codes are separated by '|', ',', '-' or whitespace
    private ArrayList<TextRule> parseSteps(String preprocess) {
        // Transforms keep the order of their codes, e.g. "dr,uc" gives DrTransform followed by
        // UcTransform.
        ArrayList<TextRule> transforms = new ArrayList<>();
        if (!StringUtils.isEmpty(preprocess)) {
            String preprocessUC = preprocess.toUpperCase();
            // Splits on single characters, so runs of separators give empty pieces. For example
            // "TR | UC" splits into "TR", "", "" and "UC".
            for (String trimCode : preprocessUC.split("[\\||,|\\-|\\s]")) {
                String code = trimCode.trim();
                // Empty and unknown codes match no case and are skipped without error. DMMR and
                // DMMMR build the same transform.
                switch (code) {
                    case "DDOTSR":
                        transforms.add(new DdotsrTransform());
                        break;
                    case "DMMR":
                    case "DMMMR":
                        transforms.add(new DmmrTransform());
                        break;
                    case "DR":
                        transforms.add(new DrTransform());
                        break;
                    case "LC":
                        transforms.add(new LcTransform());
                        break;
                    case "TR":
                        transforms.add(new TrTransform());
                        break;
                    case "UC":
                        transforms.add(new UcTransform());
                        break;
                    case "VN":
                        transforms.add(new VnTransform());
                        break;
                    case "WS":
                        transforms.add(new WsTransform());
                        break;
                }
            }
        }
        return transforms;
    }

    public static FieldAction parse(JSONObject obj, HashMap<String, Region> regions){
        // A null object gives null, which parseActions treats as an entry to skip.
        if (obj == null || obj.keys() == null) {
            return null;
        }
        try {
            // optString returns an empty string for an absent key, so a missing filter is stored
            // as "" and reaches the default branch in initSteps.
            String key = obj.optString("key");
            String actRegionName = obj.optString("region");
            // Only "center" changes the mode; anything else, including an absent key, ends up as
            // Overlap through DocumentRules.parseMatchMode.
            String matchMode = obj.optString("matchmode", "overlap");
            String filter = obj.optString("filter");
            String preprocess = obj.optString("preprocess");
            String postprocess = obj.optString("postprocess");
            String regex = obj.optString("regex");
            int verifyCount = obj.optInt("verifycount", 0);
            boolean optional = obj.optBoolean("optional", false);
            String constant = obj.optString("constant");
            String unless = obj.optString("optionalunless");
            // The region is looked up by name in the shared map, so this action holds the same
            // object that DocumentRules.scaleRegions later scales.
            Region region = (regions == null)
                    ? null
                    : regions.get(actRegionName);
            // An action with no key, or whose region name is not in the map, is dropped by
            // returning null. A region name of "" only resolves if the map has an empty-named
            // entry.
            if (StringUtils.isEmpty(key) || region == null) {
                return null;
            } else {
                return new FieldAction(
                        key, region, DocumentRules.parseMatchMode(matchMode), filter,
                        preprocess, postprocess, regex, verifyCount, optional, unless, constant);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public String applyMatch(ArrayList<OcrLine> lines) {
        // initSteps has to run first because matchStep stays null until it does.
        initSteps();
        return matchStep.extract(lines);
    }

    public ArrayList<OcrLine> applyFilter(ArrayList<OcrLine> lines) {
        // Builds the steps on first use, so the filter chosen in initSteps applies here.
        initSteps();
        return filterStep.filter(lines);
    }

    public Rect getRegionRect() {
        // Gives an empty rectangle until DocumentRules.scaleRegions has been called.
        return region.getRect();
    }

    public DocumentRules.MatchMode getMatchMode() {
        return matchMode;
    }

    public String getOptionalUnless() {
        return optionalUnless;
    }

    public int getVerifyCount() {
        return verifyCount;
    }

    public String getKey() {
        return key;
    }

    public boolean hasKey() {
        return !StringUtils.isEmpty(key);
    }

    public boolean hasConstant() {
        return !StringUtils.isEmpty(constant);
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean hasOptionalUnless() {
        return !StringUtils.isEmpty(optionalUnless);
    }

    // Lazily picks the line filter and text extractor for this action's filter name
    private void initSteps() {
        // filterStep serves as the built flag. Once it is set, the steps are not rebuilt, so
        // changing filter, constant, pattern or the process strings after first use has no effect.
        if (filterStep == null) {
            TextPatterns text;
            // A constant takes precedence over the filter name. The value then comes from
            // CardPatterns built on the constant text, with an EmptyLineFilter in front.
            if (hasConstant()) {
                filterStep = new EmptyLineFilter();
                text = new CardPatterns(constant);
            } else {
                // filter is never null here, because parse always passes optString's value, and
                // that is "" when the key is absent. Unknown or empty names therefore reach the
                // default branch.
                switch (filter) {
                    // The three address line cases differ only in the NthLineFilter index, 1 to 3,
                    // and all share AddressLineExtractor. The QLD cases below follow the same
                    // pattern.
                    case "ausaddline1":
                        filterStep = new NthLineFilter(1);
                        text = new AddressLineExtractor();
                        break;
                    case "ausaddline2":
                        filterStep = new NthLineFilter(2);
                        text = new AddressLineExtractor();
                        break;
                    case "ausaddline3":
                        filterStep = new NthLineFilter(3);
                        text = new AddressLineExtractor();
                        break;
                    case "ausaddpostcode":
                        filterStep = new LastLineFilter();
                        text = new PostcodeExtractor();
                        break;
                    case "ausaddstate":
                        filterStep = new LastLineFilter();
                        text = new StateExtractor();
                        break;
                    case "nswfirstnames":
                        filterStep = new NullLineFilter();
                        text = new NswNameExtractor(true);
                        break;
                    case "nswlastname":
                        filterStep = new NullLineFilterAlt();
                        text = new NswNameExtractor(false);
                        break;
                    case "qldaddline1":
                        filterStep = new NthLineFilter(1);
                        text = new QldAddressLineExtractor();
                        break;
                    case "qldaddline2":
                        filterStep = new NthLineFilter(2);
                        text = new QldAddressLineExtractor();
                        break;
                    case "qldaddline3":
                        filterStep = new NthLineFilter(3);
                        text = new QldAddressLineExtractor();
                        break;
                    case "qldaddpostcode":
                        filterStep = new LastLineFilter();
                        text = new QldPostcodeExtractor();
                        break;
                    // Apart from the default branch, only "tallest" uses the regex and preprocess
                    // codes. A compiled pattern selects RegexPatterns; otherwise RulePatterns gets
                    // the transform list alone.
                    case "tallest":
                        filterStep = new TallestLineFilter();
                        text = (pattern != null)
                                ? new RegexPatterns(pattern, parseSteps(preprocess))
                                : new RulePatterns(parseSteps(preprocess));
                        break;
                    // All VIC back cases use PassThroughLineFilter and differ only in the
                    // extractor. The address line extractors take the line number, 1 to 3.
                    case "vicbackaddline1":
                        filterStep = new PassThroughLineFilter();
                        text = new VicAddressLineExtractor(1);
                        break;
                    case "vicbackaddline2":
                        filterStep = new PassThroughLineFilter();
                        text = new VicAddressLineExtractor(2);
                        break;
                    case "vicbackaddline3":
                        filterStep = new PassThroughLineFilter();
                        text = new VicAddressLineExtractor(3);
                        break;
                    case "vicbackaddstate":
                        filterStep = new PassThroughLineFilter();
                        text = new VicStateExtractor();
                        break;
                    case "vicbackaddpostcode":
                        filterStep = new PassThroughLineFilter();
                        text = new VicPostcodeExtractor();
                        break;
                    case "vicbackaddlastname":
                        filterStep = new PassThroughLineFilter();
                        text = new VicLastNameExtractor();
                        break;
                    case "vicbackaddlicencenumber":
                        filterStep = new PassThroughLineFilter();
                        text = new VicLicenceNumberExtractor();
                        break;
                    default:
                        // An unknown filter name keeps every configured option in play: the regex
                        // if it compiled, otherwise the preprocess transforms through
                        // RulePatterns.
                        filterStep = new PassThroughLineFilter();
                        text = (pattern != null)
                                ? new RegexPatterns(pattern, parseSteps(preprocess))
                                : new RulePatterns(parseSteps(preprocess));
                        break;
                }
            }
            matchStep = text;
            // Built alongside the other steps, which is why applyPostprocess also calls initSteps.
            // A missing postprocess string gives an empty list, so input comes back unchanged.
            postprocessSteps = parseSteps(postprocess);
        }
    }

    public static ArrayList<FieldAction> parseActions(JSONArray actions,HashMap<String, Region> regions){
        // A null array returns null, which the RuleStep constructor replaces with an empty list.
        if (actions == null) {
            return null;
        }
        try {
            ArrayList<FieldAction> result = new ArrayList<>();
            // Entries that are not objects, or that parse to null, are skipped, so one bad action
            // does not drop the others.
            for (int i = 0; i < actions.length(); i++) {
                JSONObject actionObj = actions.optJSONObject(i);
                if (actionObj != null) {
                    FieldAction act = FieldAction.parse(actionObj, regions);
                    if (act != null) {
                        result.add(act);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public String applyPostprocess(String input) {
        // postprocessSteps is null until initSteps runs, so this call has to come before the loop.
        initSteps();
        String result = input;
        // Rules run in configured order, each on the previous output. For "uc,tr" UcTransform runs
        // first and TrTransform gets its result.
        for (TextRule rule : postprocessSteps) {
            result = rule.apply(result);
            // Once a rule returns an empty string, the rest of the chain is skipped and "" is
            // returned.
            if (result.length() == 0) {
                break;
            }
        }
        return result;
    }

    String key;
    Region region;
    DocumentRules.MatchMode matchMode;
    String filter;
    String preprocess;
    String postprocess;
    /**
     * Null when the regex was empty or failed to compile.
     */
    Pattern pattern = null;
    int verifyCount;
    boolean optional;
    String optionalUnless;
    String constant;

    /**
     * The three step fields are null until the first initSteps call fills them.
     */
    private TextProcessor matchStep;
    private LineFilter  filterStep;
    private ArrayList<TextRule> postprocessSteps;
}
