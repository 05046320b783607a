package tw.talmetro.g18sdk.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id made once for the device and kept, so every call answers the same.
 */
public class UniqueIDHelper {
    private static final String PREFERENCES = "tw.talmetro.g18sdk.unique_id";

    public static synchronized String getUniqueID(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String uniqueID = preferences.getString("unique_id", null);
        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString();
            preferences.edit().putString("unique_id", uniqueID).apply();
        }
        return uniqueID;
    }
}
