/*
 * Parses one pipe-separated field entry into public fields.
 */
package dynamic.form;

import app.util.StringUtils;

/**
 * Field specification
 * fieldname|caption|required|summary
 */

public class FieldSpec {
    public String  fieldName;
    public String  caption;
    public boolean required;
    public boolean inSummary;

     public FieldSpec (String string)
     {
         if (!StringUtils.isEmpty(string)) {
             // split takes a regex, so the pipe is escaped; trailing empty parts are dropped, so
             // a|A|1| yields three parts and leaves every field at its default.
             String[] splitSpec = string.split("\\|");
             if (splitSpec.length >= 4) {
                 fieldName = splitSpec[0];
                 caption   = splitSpec[1];
                 required  = splitSpec[2].equals("1");
                 inSummary = splitSpec[3].equals("1");
             }
         }
     }

}
