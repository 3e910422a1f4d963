/*
 * Reads a JSON asset named after a key and parses it into a JSONObject, and also reads string
 * fields that may be null. An empty name or any failure while reading or parsing gives null.
 */
package dialogs;

import android.content.Context;

import java.io.InputStream;

import org.json.JSONObject;

import app.util.StringUtils;

public class JsonAssetLoader
{
    public static JSONObject loadJsonAsset(Context context, String nm) {
        if(StringUtils.isEmpty(nm))
            return null;
        try
        {
            // The name is lowercased and given the suffix, so "Config" opens "config.json".
            String name = (new StringBuilder()).append(nm.toLowerCase()).append(".json").toString();
            InputStream is = context.getAssets().open(name);
            int size = is.available();
            byte buffer[] = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            return new JSONObject(json);
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    public static String optStringOrNull(JSONObject o, String key)
    {
        // isNull is true both for a missing key and for a JSON null, and either gives null. Other
        // values come back in string form through optString.
        return o.isNull(key) ? null : o.optString(key, null);
    }
}
