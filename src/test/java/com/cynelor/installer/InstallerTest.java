/*
 * Tests of the first-run flow. On a first start, settings sends the user to a licence screen, and
 * the answer decides whether the app closes or starts a service that reads sent SMS into the
 * prediction model. A content provider under the "sms" authority serves message bodies from a
 * static array, which each SMS test sets before registering the provider. The SMS tests then run
 * the service or an SMSParser and poll the main looper until it stops itself or reports
 * completion.
 */
package com.cynelor.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.cynelor.KeyboardHarness;
import com.cynelor.R;
import com.cynelor.preferences.TouchTypePreferences;
import com.cynelor.swiftkey.phone.trial.TouchTypeKeyboardSettings;
import com.zenrilia.service.SMSParser;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {

    /** The device's SMS store: its sent messages are the given bodies. */
    public static class SmsStore extends ContentProvider {
        /**
         * The array is static so a test can fill it before Robolectric builds the provider. It
         * keeps its value across tests in one run, so every test that reads SMS sets it first.
         */
        public static String[] sBodies = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are the caller's projection and each row holds only the body,
            // so a query must ask for exactly one column or addRow throws
            // IllegalArgumentException. Selection, arguments and order are ignored, so every query
            // returns all bodies in array order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String body : sBodies) {
                cursor.addRow(new Object[] {body});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining methods change nothing and report no type, so the store can only be
            // read.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void freshPreferences() {
        // Rebuilding the singleton makes each test a first start, with no EULA acceptance left
        // over from another test.
        ReflectionHelpers.setStaticField(TouchTypePreferences.class, "sInstance", null);
    }

    /** Opens the settings on a first start and answers its EULA with the given button. */
    private TouchTypeKeyboardSettings answerEula(int button) {
        TouchTypeKeyboardSettings settings = Robolectric.setupActivity(TouchTypeKeyboardSettings.class);
        // On a first start the settings activity's next started activity must be the licence
        // screen, which the following assertion checks by class name.
        Intent request = shadowOf(settings).getNextStartedActivity();
        assertEquals(InstallerEula.class.getName(), request.getComponent().getClassName());
        InstallerEula eula = Robolectric.buildActivity(InstallerEula.class, request).setup().get();
        // The licence text is loaded into the web view as data, so the test reads it from the
        // shadow's last loaded data rather than from a URL.
        String page = shadowOf((ScrollerAwareWebView) eula.findViewById(R.id.webview)).getLastLoadData().data;
        assertTrue(page.contains("Cynelor Keyboard: End User Licence Agreement"));
        eula.findViewById(button).performClick();
        assertTrue(eula.isFinishing());
        // Either button finishes the licence screen. Its result code is handed back to the
        // settings activity through receiveResult, as the system would deliver onActivityResult.
        shadowOf(settings).receiveResult(request, shadowOf(eula).getResultCode(), null);
        return settings;
    }

    @Test
    public void dismissingTheEulaClosesTheApp() {
        TouchTypeKeyboardSettings settings = answerEula(R.id.dismiss);
        assertTrue(settings.isFinishing());
        assertFalse(TouchTypePreferences.getInstance(settings).isEulaAccepted());
        assertNull(shadowOf(settings).getNextStartedService());
    }

    @Test
    public void acceptingTheEulaStartsTheSmsServiceOnce() {
        TouchTypeKeyboardSettings settings = answerEula(R.id.accept);
        assertFalse(settings.isFinishing());
        assertEquals(InstallerSmsService.class.getName(),
                shadowOf(settings).getNextStartedService().getComponent().getClassName());
        // A second start finds the stored acceptance and starts no licence screen, which is what
        // "once" in the test name means.
        TouchTypeKeyboardSettings again = Robolectric.setupActivity(TouchTypeKeyboardSettings.class);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void aboutShowsTheEulaWithOnlyClose() {
        // An ACTION_VIEW intent opens the licence for reading: accept is hidden, and dismiss
        // finishes with RESULT_CANCELED.
        Intent view = new Intent(Intent.ACTION_VIEW).setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), InstallerEula.class);
        InstallerEula eula = Robolectric.buildActivity(InstallerEula.class, view).setup().get();
        assertEquals(android.view.View.GONE, eula.findViewById(R.id.accept).getVisibility());
        eula.findViewById(R.id.dismiss).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(eula).getResultCode());
    }

    /** Runs the SMS service over the given sent messages until it stops itself. */
    private KeyboardHarness parse(String... bodies) throws Exception {
        // The harness is built before the service runs, and the test later reads predictions from
        // its fluency service.
        KeyboardHarness k = new KeyboardHarness();
        SmsStore.sBodies = bodies;
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        InstallerSmsService service = Robolectric.buildService(InstallerSmsService.class).create()
                .startCommand(0, 1).get();
        // The assertion after the wait fails the test if polling ended without the service calling
        // stopSelf.
        KeyboardHarness.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isStoppedBySelf());
        return k;
    }

    @Test
    public void sentMessagesBecomePredictions() throws Exception {
        KeyboardHarness k = parse("see you at the zoo", "zebras are striped", "bring an umbrella");
        // The prefix "zeb" matches only "zebras" from the second message, and "umb" only
        // "umbrella" from the third.
        assertEquals("zebras", k.fluency.getPredictor().getPredictions("zeb", 3).get(0).toString());
        assertEquals("umbrella", k.fluency.getPredictor().getPredictions("umb", 3).get(0).toString());
    }

    @Test
    public void anEmptySmsStoreStopsAfterOneRun() throws Exception {
        parse();
        // A zero next-task time means nothing is left scheduled on the main looper, so a service
        // that found no messages has not queued further work.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aParseCancelledWhileRunningStillCompletes() throws Exception {
        KeyboardHarness k = new KeyboardHarness();
        SmsStore.sBodies = new String[] {"one", "two"};
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        boolean[] completed = {false};
        // No start method is called on the parser, so the test relies on construction alone to
        // begin parsing.
        new SMSParser(k.app) {
            @Override
            protected void onProgress(int progress, int total) {
                // Cancelling from the first progress report must still lead to onComplete, which
                // the test waits on through the completed flag.
                cancel();
            }

            @Override
            protected void onComplete() {
                completed[0] = true;
            }
        };
        KeyboardHarness.idleUntil(() -> completed[0]);
        assertTrue(completed[0]);
    }
}
