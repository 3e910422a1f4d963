package auth;

import java.util.Locale;

import org.json.JSONObject;

import app.util.StringUtils;

/**
 * Holds the settings for sending scanned fields to a server, parsed from JSON text. Each known key
 * is optional and stays null when absent. Invalid JSON, or any exception from a getter, makes
 * parse return null.
 */
public class SubmitConfig {
  public SubmitConfig(String url, String sendFields, String errMsgField, String srvMsgField,
                       String headerTitle, String buttonTitle, String successMsg) {
    this.url = url;
    this.sendFields = sendFields;
    this.errMsgField = errMsgField;
    this.srvMsgField = srvMsgField;
    this.headerTitle = headerTitle;
    this.buttonTitle = buttonTitle;
    this.successMsg = successMsg;
  }

  public static SubmitConfig parse(String text) {
    // Null or empty text returns null before any parsing is attempted.
    if (StringUtils.isEmpty(text)) return null;
    try {
      JSONObject obj = new JSONObject(text);
      // has() guards each getter, so only keys that are present are read; absent ones stay null.
      String url = obj.has("url") ? obj.getString("url") : null;
      String sendFields = obj.has("sendFields") ? obj.getString("sendFields") : null;
      String errMsgField = obj.has("errMsgField") ? obj.getString("errMsgField") : null;
      String srvMsgField = obj.has("srvMsgField") ? obj.getString("srvMsgField") : null;
      String headerTitle = obj.has("headerTitle") ? obj.getString("headerTitle") : null;
      String buttonTitle = obj.has("buttonTitle") ? obj.getString("buttonTitle") : null;
      String successMsg = obj.has("successMsg") ? obj.getString("successMsg") : null;
      SubmitConfig result = new SubmitConfig(url, sendFields, errMsgField, srvMsgField,
              headerTitle, buttonTitle, successMsg);
      return result;
    } catch (Exception e) { }
    return null;
  }

  public String getUrl() {
    return url;
  }

  public String getSendFields() {
    return sendFields;
  }

  public String getErrMsgField() {
    return errMsgField;
  }

  public String getSrvMsgField() {
    return srvMsgField;
  }

  /**
   * sendFields holds groups separated by "||", and each group is split on "|". The method reports
   * true when some group has exactly three parts whose middle part, trimmed and lowercased, starts
   * with "ics.gps". For example, "a|ICS.GPS.lat|b||c|d" is true, while "a|ics.gps" has only two
   * parts and is not.
   */
  public boolean usesGpsSend() {
    if (!StringUtils.isEmpty(sendFields)) {
      String[] sendFieldLists = sendFields.split("\\|\\|");
      for (String sendFieldList : sendFieldLists) {
        String[] sendFieldParts = sendFieldList.split("\\|");
        // Locale.ROOT keeps the lowercasing independent of the device language, so letters such as
        // "I" always become "i".
        if (sendFieldParts.length == 3 && sendFieldParts[1].trim().toLowerCase(Locale.ROOT).startsWith("ics.gps")) {
          return true;
        }
      }
    }
    return false;
  }

  public String getHeaderTitle() {
    return headerTitle;
  }

  public String getButtonTitle() {
    return buttonTitle;
  }

  public String getSuccessMsg() {
    return successMsg;
  }

  protected String url;
  protected String sendFields;
  protected String errMsgField;
  protected String srvMsgField;
  protected String headerTitle;
  protected String buttonTitle;
  protected String successMsg;
}
