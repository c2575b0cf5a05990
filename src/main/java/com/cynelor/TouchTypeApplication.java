/*
 * The application: holds the RoboGuice injector whose module binds what the app's injected
 * classes need, and on start sets up the crash monitor, which posts the traces of earlier crashes.
 */
package com.cynelor;

import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.cynelor.preferences.TouchTypePreferences;
import com.cynelor.stats.ForceCloseMonitor;
import com.zenrilia.service.util.DataCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

import roboguice.application.RoboApplication;
import roboguice.config.AbstractAndroidModule;

public class TouchTypeApplication extends RoboApplication {

    private static TouchTypeApplication sInstance;

    /** The running application, for code that has no context of its own. */
    public static TouchTypeApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        ForceCloseMonitor.setUp(new DataCache<String>(this, "errors_cache"), this);
    }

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
                bind(new TypeLiteral<DataCache<ArrayList<NameValuePair>>>() {})
                        .annotatedWith(Names.named("StatsCache"))
                        .toInstance(new DataCache<ArrayList<NameValuePair>>(TouchTypeApplication.this, "stats_cache"));
            }
        });
    }
}
