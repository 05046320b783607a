/*
 * Reads and writes strings in one private preferences file; getString answers null for a missing
 * key, which is how KeyStoreHelper detects first use.
 */
package tw.talmetro.g18sdk.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences, where KeyStoreHelper keeps its key.
 */
public class SharedPreferencesHelper {
    private static final String PREFERENCES = "tw.talmetro.g18sdk.keystore";

    private final SharedPreferences preferences;

    public SharedPreferencesHelper(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // commit writes synchronously, so the value is on disk before putString returns.
        preferences.edit().putString(key, value).commit();
    }
}
