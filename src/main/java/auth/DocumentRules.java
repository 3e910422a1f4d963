/*
 * Builds the OCR document rule set from JSON. A map of named regions is parsed first and passed to
 * every rule step, so find rules and field actions refer to regions by name and hold the same
 * Region objects. Display and confirmation flags are read alongside. scaleRegions turns the
 * fractional region bounds into pixel rectangles for a frame size, and it has to run before any
 * region rectangle is read, because an unscaled region yields an empty one.
 */
package auth;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DocumentRules {

  private DocumentRules(boolean mayConfirm, boolean userConfirm, String noMatchLabel,
                        boolean showDocumentName, boolean showProgressCounts,
                        boolean showDocumentNameFlag, String showFieldKey,
                        HashMap<String, Region> regions, ArrayList<RuleStep> documents) {
    this.mayConfirm = mayConfirm;
    this.userConfirm = userConfirm;
    this.noMatchLabel = noMatchLabel;
    this.showDocumentName = showDocumentName;
    this.showProgressCounts = showProgressCounts;
    this.showDocumentNameFlag = showDocumentNameFlag;
    this.showFieldKey = showFieldKey;
    this.documents = documents;
    this.regions = regions;
  }

  public static DocumentRules parse(JSONObject obj) {
    if (obj == null) {
      return null;
    }
    try {
      // getJSONObject throws when "regions" is absent, and the catch below then returns null for
      // the whole rule set. Regions are read first because each step resolves its region names
      // against this map.
      HashMap<String, Region> regions = Region.parseAll(obj.getJSONObject("regions"));
      // A missing "documents" array makes parseSteps return null, which getDocuments later
      // replaces with an empty list.
      ArrayList<RuleStep> documents = RuleStep.parseSteps(
              obj.optJSONArray("documents"), regions);
      boolean userConfirm = obj.optBoolean("userconfirm", false);
      boolean mayConfirm = obj.optBoolean("mayconfirm", false);

      // The has() checks only cover an absent key, which falls back to null or false. A key that
      // is present with the wrong type makes the typed getter throw, and then the whole parse
      // returns null.
      String noMatchLabel = obj.has("nomatchlabel")
              ? obj.getString("nomatchlabel")
              : null;
      boolean showDocumentName = obj.has("showdocumentname")
              ? obj.getBoolean("showdocumentname")
              : false;
      boolean showProgressCounts = obj.has("showprogresscounts")
              ? obj.getBoolean("showprogresscounts")
              : false;
      boolean showDocumentNameFlag = obj.has("showdocumentname")
              ? obj.getBoolean("showdocumentname")
              : false;
      String showFieldKey = obj.has("showfieldkey")
              ? obj.getString("showfieldkey")
              : null;
      return new DocumentRules(
              mayConfirm, userConfirm, noMatchLabel, showDocumentName, showProgressCounts,
              showDocumentNameFlag, showFieldKey,
              regions, documents);
    } catch (Exception e) {
      return null;
    }
  }

  public enum MatchMode {Center, Overlap};

  /**
   * Only "center", in any letter case, selects Center. Null, empty or any other text gives
   * Overlap, so "CENTER" yields Center while "middle" yields Overlap.
   */
  public static MatchMode parseMatchMode(String text) {
    return "center".equalsIgnoreCase(text) ? MatchMode.Center : MatchMode.Overlap;
  }

  public ArrayList<RuleStep> getDocuments() {
    // Never returns null, so callers can iterate without a null check.
    return documents == null ? new ArrayList<>(): documents;
  }

  public String getNoMatchLabel() {
    return noMatchLabel;
  }

  public boolean isShowDocumentName() {
    return showDocumentName;
  }

  public String getShowFieldKey() {
    return showFieldKey;
  }

  public boolean isShowProgressCounts() {
    return showProgressCounts;
  }

  public boolean isMayConfirm() {
    return mayConfirm;
  }

  public boolean isUserConfirm() {
    return userConfirm;
  }

  /**
   * Scales each region in place. Because the find rules and field actions hold the same objects as
   * this map, one call updates all of them. Call it again whenever the frame size changes.
   */
  public void scaleRegions(int width, int height) {
    if (regions != null) {
      for (Region r : regions.values()) {
        r.scale(width, height);
      }
    }
  }

  protected boolean mayConfirm;
  protected boolean userConfirm;
  protected String noMatchLabel;
  protected boolean showDocumentName;
  protected boolean showProgressCounts;
  protected boolean showDocumentNameFlag;
  protected String showFieldKey;
  /**
   * Null when the region map could not be parsed; scaleRegions then does nothing.
   */
  protected HashMap<String, Region> regions;
  private ArrayList<RuleStep> documents;
}
