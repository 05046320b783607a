package tw.talmetro.g18sdk.core.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import tw.talmetro.g18sdk.data.Memorizer;

public class SetLanguage {

    /**
     * Keeps the language, which requests send as culture, and makes it the locale of the app's
     * resources. language is a tag such as "zh-tw" or "en".
     */
    public static void set(Context context, String language) {
        Memorizer.getInstance(context).setLang(language);

        Resources resources = context.getApplicationContext().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(Locale.forLanguageTag(language));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
