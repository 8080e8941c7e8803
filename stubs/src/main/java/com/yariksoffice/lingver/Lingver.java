package com.yariksoffice.lingver;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Replacement for the locale library com.yariksoffice.lingver, which no registry serves: only the members the app
 * calls. It keeps the app's language and applies it to the process default locale and to the resources of the
 * application and of the context it is given.
 */
public final class Lingver {

    private static Lingver instance;
    private final Application application;
    private Locale locale;

    private Lingver(Application application) {
        this.application = application;
    }

    public static Lingver init(Application application, Locale defaultLocale) {
        instance = new Lingver(application);
        instance.setLocale(application, defaultLocale);
        return instance;
    }

    public static Lingver getInstance() {
        if (instance == null) throw new IllegalStateException("Lingver should be initialized first");
        return instance;
    }

    public void setLocale(Context context, Locale locale) {
        this.locale = locale;
        Locale.setDefault(locale);
        apply(context.getResources());
        if (context.getApplicationContext() != null) apply(context.getApplicationContext().getResources());
        apply(application.getResources());
    }

    private void apply(Resources resources) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
