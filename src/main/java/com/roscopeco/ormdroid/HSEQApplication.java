package com.roscopeco.ormdroid;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

/**
 * The project's base application: opens the ORMDroid and ActiveAndroid databases for this app and
 * gives Iconify its FontAwesome icons, so "{fa-...}" texts show as icons.
 */
public class HSEQApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ORMDroidApplication.initialize(this);
        ActiveAndroid.initialize(this);
        Iconify.with(new FontAwesomeModule());
    }
}
