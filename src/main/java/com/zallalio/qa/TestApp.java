/*
 * Application class that forces the app's locale from persist.factorytest.language (default "zh")
 * before any component starts, keeps a static reference to itself, and builds the active test list
 * on creation.
 */
package com.zallalio.qa;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import com.zallalio.commonutilits.SystemProperties;

import java.util.Locale;

public class TestApp extends Application {

    private static TestApp instance;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context here makes resource lookups through this application use the
        // configured locale.
        super.attachBaseContext(getConfigContext(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        TestList.updateItems(getBaseContext());
    }

    public static TestApp getInstances() {
        return instance;
    }

    public static Context getConfigContext(Context context)  {
        String language = SystemProperties.get("persist.factorytest.language", "zh");
        Locale locale = new Locale(language);
        // Also changes the JVM-wide default locale, which affects formatting outside resource
        // lookups.
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        return context.createConfigurationContext(configuration);
    }
}
