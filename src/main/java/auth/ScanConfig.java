package auth;

import org.json.JSONObject;

import app.util.ErrorNotifier;
import app.util.StringUtils;

/**
 * Parses the scan setup JSON into an OCR rule set, a card config and a choice of which capture
 * mode to start with. parseString reports errors thrown while parsing the JSON text through
 * ErrorNotifier, while parseObject returns null without reporting.
 */
public class ScanConfig {

  private ScanConfig(DocumentRules ocrConfig, CardConfig cardConfig, boolean allowBarcode,
                     String startWith, String ocrIconName) {

    this.ocrConfig = ocrConfig;
    this.cardConfig = cardConfig;
    // A snapshot taken at construction; the hasOcrConfig method reads ocrConfig directly instead.
    hasOcrConfig = (ocrConfig != null);
    this.allowBarcode = allowBarcode;
    this.startWith = startWith;
    this.ocrIconName = ocrIconName;
  }

  public static ScanConfig parseString(String jsonText) {
    if (StringUtils.isEmpty(jsonText)) {
      return null;
    } else {
      try {
        JSONObject obj = new JSONObject(jsonText);
        return parseObject(obj);
      } catch (Exception e) {
        ErrorNotifier.showError(e);
        return null;
      }
    }
  }

  public static ScanConfig parseObject(JSONObject config) {
    if (config == null) {
      return null;
    }

    try {
      // A missing or invalid ocrconfig gives null rather than an exception, because
      // DocumentRules.parse catches its own errors.
      DocumentRules ocrConfig = DocumentRules.parse(config.optJSONObject("ocrconfig"));
      CardConfig cardConfig = CardConfig.parse(
              config.optJSONObject("cardconfig"));
      String ocrIconName = config.optString("ocriconname");

      boolean allowBarcode = config.optBoolean("allowbarcode", false);
      boolean hasOcr = (ocrConfig != null);

      String startWithConfig = config.optString("startwith");
      String startWith;
      // Start mode precedence is as follows. An explicit "OCR" wins only when OCR rules parsed.
      // Otherwise BARCODE is used when it was asked for or barcodes are allowed, then OCR if rules
      // exist, else null. For example, startwith "OCR" with no ocrconfig but allowbarcode true
      // gives "BARCODE".
      if ("OCR".equalsIgnoreCase(startWithConfig) && hasOcr) {
        startWith = "OCR";
      } else if ("BARCODE".equalsIgnoreCase(startWithConfig) || allowBarcode) {
        startWith = "BARCODE";
      } else if (hasOcr) {
        startWith = "OCR";
      } else {
        startWith = null;
      }
      return new ScanConfig(ocrConfig, cardConfig, allowBarcode, startWith, ocrIconName);
    } catch (Exception e) {
      return null;
    }
  }

  public boolean isAllowBarcode() {
    return allowBarcode;
  }

  public boolean hasOcrConfig() {
    return ocrConfig != null;
  }

  public boolean hasCardConfig() {
    return cardConfig != null;
  }

  public CardConfig getCardConfig() {
    return cardConfig;
  }

  public DocumentRules getOcrConfig() {
    return ocrConfig;
  }

  protected DocumentRules ocrConfig;
  protected CardConfig cardConfig;
  protected String ocrIconName;
  protected boolean allowBarcode;
  protected boolean hasOcrConfig;
  protected String startWith;
}
