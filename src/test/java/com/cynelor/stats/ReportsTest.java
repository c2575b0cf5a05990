/*
 * Tests that usage and crash reports are posted to a local HTTP server. The app finds the server
 * through the "pref_server_url" preference, and the server writes each post under a temporary
 * folder as received/<name>.log. A post that cannot be sent is kept in "stats_cache" in the files
 * directory and resent on a connectivity broadcast. The default uncaught exception handler is
 * saved when the test object is built and restored after each test, because the app's startup
 * replaces it.
 */
package com.cynelor.stats;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.cynelor.KeyboardHarness;
import com.cynelor.TouchTypeApplication;
import com.cynelor.preferences.TouchTypePreferences;
import com.cynelor.server.StubServer;
import com.sun.net.httpserver.HttpServer;
import com.zenrilia.service.FluencyServiceImpl;
import com.zenrilia.service.InstallationId;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final TouchTypeApplication mApp = (TouchTypeApplication) RuntimeEnvironment.getApplication();
    /**
     * Captured when the test object is built, before any test or app start changes the default
     * handler.
     */
    private final Thread.UncaughtExceptionHandler mOriginalHandler = Thread.getDefaultUncaughtExceptionHandler();
    private HttpServer mServer;

    @Before
    public void freshPreferences() {
        ReflectionHelpers.setStaticField(TouchTypePreferences.class, "sInstance", null);
    }

    @After
    public void stop() {
        Thread.setDefaultUncaughtExceptionHandler(mOriginalHandler);
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /** Points the app at a stand-in server, or at a closed port when it is not running. */
    private void server(boolean running) throws Exception {
        // Port 0 lets the system choose a free port, which is then read back for the URL. When the
        // server should not run it is stopped at once, so the URL names a real port with nothing
        // listening and posts fail to connect.
        mServer = StubServer.start(0, mFolder.getRoot().toPath());
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort();
        if (!running) {
            mServer.stop(0);
            mServer = null;
        }
        // commit() writes synchronously, so the app sees the URL as soon as it reads preferences.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("pref_server_url", url).commit();
    }

    /** Waits for the stand-in server to receive a post on /report/name and returns it decoded. */
    private String received(String name) throws Exception {
        Path log = mFolder.getRoot().toPath().resolve("received/" + name + ".log");
        KeyboardHarness.idleUntil(() -> Files.exists(log));
        // The body is form-encoded, so it is URL-decoded to make plain substring checks possible.
        return URLDecoder.decode(new String(Files.readAllBytes(log), StandardCharsets.UTF_8), "UTF-8");
    }

    /** Starts the keyboard, which sends its usage report to the prediction service. */
    private KeyboardHarness startKeyboardAndReport() {
        // A known count of 7 is stored so the report's keystrokes field can be checked exactly.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putInt("stats_keystrokes", 7).commit();
        KeyboardHarness k = new KeyboardHarness();
        Intent report;
        // The harness starts several services, so intents are consumed until the one with the
        // report action appears.
        do {
            report = shadowOf(mApp).getNextStartedService();
        } while (!FluencyServiceImpl.ACTION_REPORT_TO_HERODITUS.equals(report.getAction()));
        // The shadow only records service starts, so the test delivers the report intent to the
        // fluency service itself.
        k.fluency.onStartCommand(report, 0, 1);
        return k;
    }

    @Test
    public void keyboardStartPostsTheUsageReport() throws Exception {
        server(true);
        startKeyboardAndReport();
        String report = received("stats");
        // Each expected field ends with "&", so the value must match exactly; for example
        // "keystrokes=7&" would not match "keystrokes=70&".
        assertTrue(report, report.contains("keystrokes=7&"));
        assertTrue(report, report.contains("pref_typing_style=TYPING_STYLE_FAST&"));
        assertTrue(report, report.contains("trial_installed=0&"));
        assertTrue(report, report.contains("swiftkey_install_id=" + InstallationId.getId(mApp) + "&"));
        // The language model list is checked without a trailing "&", unlike the other fields.
        assertTrue(report, report.contains("language_models_installed=[]"));
    }

    @Test
    public void aReportThatCannotBePostedIsSentWhenConnectivityReturns() throws Exception {
        server(false);
        startKeyboardAndReport();
        File cache = new File(mApp.getFilesDir(), "stats_cache");
        // The cache file appears only after the post to the unreachable port has failed, so the
        // test waits for it before changing the server.
        KeyboardHarness.idleUntil(cache::exists);
        assertTrue(cache.exists());

        server(true);
        // The connectivity broadcast makes the app resend the cached report; once the post
        // succeeds the cache file is gone.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        KeyboardHarness.idle();
        assertTrue(received("stats").contains("keystrokes=7&"));
        assertFalse(cache.exists());
    }

    @Test
    public void anUncaughtExceptionIsPostedOnTheNextStart() throws Exception {
        final Throwable[] passedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler system = (thread, e) -> passedOn[0] = e;
        // The recording handler is installed before onCreate, so the app's handler is built around
        // it and must pass the crash on.
        Thread.setDefaultUncaughtExceptionHandler(system);
        mApp.onCreate();
        IllegalStateException crash = new IllegalStateException("keyboard crashed");
        // An exception escaping a new thread goes to the default handler, and join makes sure that
        // has happened before the check.
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        thread.join();
        assertSame(crash, passedOn[0]);

        // The recording handler is installed again so the second onCreate builds on it rather than
        // on the handler the first start left.
        Thread.setDefaultUncaughtExceptionHandler(system);
        server(true);
        mApp.onCreate();
        // On the second start the crash saved by the first is posted as "incoming", with its
        // exception text and the package name.
        String report = received("incoming");
        assertTrue(report, report.contains("java.lang.IllegalStateException: keyboard crashed"));
        assertTrue(report, report.contains("package_name=com.cynelor&"));
    }
}
