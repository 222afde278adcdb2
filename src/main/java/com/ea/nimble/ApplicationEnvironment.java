/*
 * Component that holds the current activity, the application context taken from the first
 * activity, and the language code seen when it was built. getCurrentActivity returns null until
 * the component is registered in Base. On resume it compares the default locale's language with
 * the stored one and broadcasts when they differ.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Context;

import java.util.Locale;

/**
 * The running application: its current activity, context and language. Coming back to the
 * foreground with another language sends nimble.notification.LanguageChanged.
 */
public class ApplicationEnvironment extends Component {
    public static final String COMPONENT_ID = "com.ea.nimble.applicationenvironment";

    private Activity currentActivity;
    private final Context applicationContext;
    private String languageCode;

    ApplicationEnvironment(Activity activity) {
        currentActivity = activity;
        // The application context outlives each activity, so it is kept once, while
        // currentActivity is replaced by later lifecycle hooks.
        applicationContext = activity.getApplicationContext();
        languageCode = getApplicationLanguageCode();
    }

    public static ApplicationEnvironment getComponent() {
        return (ApplicationEnvironment) Base.getComponent(COMPONENT_ID);
    }

    public static Activity getCurrentActivity() {
        ApplicationEnvironment environment = getComponent();
        return environment == null ? null : environment.currentActivity;
    }

    void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public String getComponentId() {
        return COMPONENT_ID;
    }

    public String getApplicationLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    @Override
    public void resume() {
        String code = getApplicationLanguageCode();
        // Example: the stored code is "en" and the device is now "fr". The code becomes "fr" and
        // one broadcast goes out; a second resume with "fr" sends none.
        if (!code.equals(languageCode)) {
            languageCode = code;
            Utility.sendBroadcast("nimble.notification.LanguageChanged", null);
        }
    }
}
