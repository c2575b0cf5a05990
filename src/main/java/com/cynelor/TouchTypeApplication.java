/*
 * The application: holds the RoboGuice injector whose module binds what the app's injected
 * classes need.
 */
package com.cynelor;

import com.google.inject.Module;
import com.google.inject.Provider;
import com.cynelor.preferences.TouchTypePreferences;

import java.util.List;

import roboguice.application.RoboApplication;
import roboguice.config.AbstractAndroidModule;

public class TouchTypeApplication extends RoboApplication {

    @Override
    protected void addApplicationModules(List<Module> modules) {
        modules.add(new AbstractAndroidModule() {
            @Override
            protected void configure() {
                bind(TouchTypePreferences.class).toProvider(new Provider<TouchTypePreferences>() {
                    @Override
                    public TouchTypePreferences get() {
                        return TouchTypePreferences.getInstance(TouchTypeApplication.this);
                    }
                });
            }
        });
    }
}
