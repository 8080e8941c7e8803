/*
 * Builds a context whose resources resolve in a given language tag, and makes that language the
 * default locale as well.
 */
package cloud.elrarex.smartcontrol.helpers;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a screen its context in the user's chosen language.
 */
public class LocaleHelper {
    public static Context wrap(Context context, String language) {
        Locale locale = Locale.forLanguageTag(language);
        // Locale.setDefault changes the locale for the whole process, not just the returned
        // context, so formatting elsewhere follows it too.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
