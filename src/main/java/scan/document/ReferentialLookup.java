/*
 * Resolves a ScanConfig by key, preferring a JSON string stored in SystemSettingsStore and falling
 * back to a JSON asset loaded under the same key.
 */
package scan.document;

import android.content.Context;

import app.util.StringUtils;
import auth.ScanConfig;
import dialogs.JsonAssetLoader;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;

public class ReferentialLookup {

    public static ScanConfig resolveModel(Context context, String configKey) {
        // A key that StringUtils.isEmpty reports as empty returns null before any lookup.
        if (StringUtils.isEmpty(configKey)) {
            return null;
        }
        String jsonValue = SystemSettingsStore.getStringSetting(configKey, null);

        // A non-empty setting is parsed and returned without reading the asset.
        if (!StringUtils.isEmpty(jsonValue)) {
            return ScanConfig.parseString(jsonValue);
        }

        return ScanConfig.parseObject(JsonAssetLoader.loadJsonAsset(context, configKey));
    }
}
