/*
 * Tests of the personalisation screen, which lists SMS, mail and social sources and a delete
 * entry, and runs a personalizer for a chosen source. open() starts a local HTTP server over a
 * data directory and points the app at it. It reports telephony present, builds the personalizer
 * service, routes the screen's bind to it, and then opens the screen with an optional action.
 * Remote sources are signed into through SignInActivity, whose result is fed back to the screen.
 * run() delivers the started intent to the service and waits while the source's state is 0 or 1.
 */
package com.zenrilia.service.personalize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import com.cynelor.KeyboardHarness;
import com.cynelor.R;
import com.cynelor.accounts.SignInActivity;
import com.cynelor.installer.InstallerTest;
import com.cynelor.server.StubServer;
import com.sun.net.httpserver.HttpServer;
import com.zenrilia.Sequence;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PersonalizationTest {

    /**
     * Positions of the entries in the screen's root adapter; the first test checks that position
     * SOCIAL holds the social key.
     */
    private static final int SMS = 1, MAIL = 2, SOCIAL = 3, DELETE = 4;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private HttpServer mServer;
    private KeyboardHarness mKeyboard;
    private PersonalizerService mService;
    private PersonalizationActivity mActivity;

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /** Starts the stand-in server on data and opens the screen as the Language screen does. */
    private void open(Path data, String action) throws Exception {
        mServer = StubServer.start(0, data);
        mKeyboard = new KeyboardHarness();
        PreferenceManager.getDefaultSharedPreferences(mKeyboard.app).edit()
                .putString("pref_server_url", "http://127.0.0.1:" + mServer.getAddress().getPort()).commit();
        // The telephony feature is reported present, since the SMS source depends on it.
        shadowOf(mKeyboard.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        mService = Robolectric.buildService(PersonalizerService.class).create().get();
        // Robolectric does not bind services by itself, so binding this intent is routed to the
        // built service's binder.
        shadowOf(mKeyboard.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(mKeyboard.app, PersonalizerService.class),
                new ComponentName(mKeyboard.app, PersonalizerService.class), mService.onBind(null));
        // Idling lets the service finish starting before the screen opens and binds.
        KeyboardHarness.idle();
        mActivity = Robolectric.buildActivity(PersonalizationActivity.class,
                new Intent(action).setClass(mKeyboard.app, PersonalizationActivity.class)).setup().get();
    }

    private Preference source(int position) {
        return (Preference) mActivity.getPreferenceScreen().getRootAdapter().getItem(position);
    }

    /** Signs in to a remote source with the stand-in and hands its result to the screen. */
    private void signIn(int position, Integer resultCode) {
        mActivity.getPreferenceScreen().onItemClick(null, null, position, 0);
        ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, request.intent).setup().get();
        // A null resultCode uses the sign-in screen's own result; any other value replaces it. The
        // result intent always comes from the sign-in screen.
        shadowOf(mActivity).receiveResult(request.intent,
                resultCode != null ? resultCode : shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }

    /** The next start of a personalizer, past the services' binds. */
    private Intent nextStart() {
        Intent intent;
        do {
            intent = shadowOf(mActivity).getNextStartedService();
        } while (intent != null && !intent.hasExtra(PersonalizerService.EXTRA_SERVICE_ID));
        return intent;
    }

    /** Runs the personalizer that the screen started until it ends, then lets the screen update. */
    private int run(int serviceId) throws Exception {
        // The shadow only records starts, so the intent is delivered to the service by hand.
        mService.onStartCommand(nextStart(), 0, 1);
        KeyboardHarness.idleUntil(() -> mService.getPersonalizerState(serviceId) > 1
                || mService.getPersonalizerState(serviceId) < 0);
        // Advancing the clock by 500 ms lets the screen's delayed updates run before its summaries
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return mService.getPersonalizerState(serviceId);
    }

    private String predict(String start) throws Exception {
        return mKeyboard.fluency.getPredictor().getPredictions(start, 1).get(0).toString();
    }

    @Test
    public void smsAndMailSourcesTeachTheirWords() throws Exception {
        InstallerTest.SmsStore.sBodies = new String[] {"meet me by the lighthouse"};
        Robolectric.setupContentProvider(InstallerTest.SmsStore.class, "sms");
        open(Paths.get("stubs/server/data"), null);
        assertEquals("pref_personalize_social", source(SOCIAL).getKey());
        assertEquals(View.GONE, mActivity.findViewById(R.id.personalizer_activity_done_button).getVisibility());

        mActivity.getPreferenceScreen().onItemClick(null, null, SMS, 0);
        // The SMS source (id 1) ends at state 3, and a word from the SMS store becomes the top
        // prediction.
        assertEquals(3, run(1));
        assertEquals("lighthouse", predict("lighth"));
        // The mail source (id 2) signs in first and ends at state 3, teaching "invoice" from the
        // server data. Its final state is also stored as "state_2" in the "personalizers"
        // preferences.
        signIn(MAIL, null);
        assertEquals(3, run(2));
        assertEquals("invoice", predict("invo"));
        assertTrue(source(MAIL).getSummary().toString().startsWith("Last personalised "));
        assertEquals(3, mActivity.getSharedPreferences("personalizers", 0).getInt("state_2", 0));
    }

    @Test
    public void aBusyServerDisablesTheRemoteSources() throws Exception {
        Files.createDirectories(mFolder.getRoot().toPath().resolve("personalize/busy"));
        // The data root holds only personalize/busy, and the social run ends at -1.
        open(mFolder.getRoot().toPath(), null);
        signIn(SOCIAL, null);
        assertEquals(-1, run(3));
        // The mail source also reads -1 and is disabled with the busy message, while SMS stays
        // enabled and PREF_ENABLED is switched off.
        assertEquals(-1, mService.getPersonalizerState(2));
        assertFalse(source(MAIL).isEnabled());
        assertEquals("The server is busy, try again later", source(MAIL).getSummary());
        assertTrue(source(SMS).isEnabled());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getBoolean(PersonalizationToggleReceiver.PREF_ENABLED, true));
    }

    @Test
    public void aFailedSignInOrUnknownAccountShowsTheFailure() throws Exception {
        open(Paths.get("stubs/server/data"), null);
        // Forcing result code 2 from sign-in shows the failure toast, starts no personalizer, and
        // leaves mail at state 2.
        signIn(MAIL, 2);
        assertEquals("Mail: personalization failed", ShadowToast.getTextOfLatestToast());
        assertNull(nextStart());
        assertEquals(2, mService.getPersonalizerState(2));

        // An account name of "nobody" lets sign-in succeed, but the run ends at state 2 and the
        // summary starts with "Failed ".
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("signin_account", "nobody").commit();
        signIn(SOCIAL, null);
        assertEquals(2, run(3));
        assertTrue(source(SOCIAL).getSummary().toString().startsWith("Failed "));
    }

    @Test
    public void deleteLanguageDataClearsTheUserModel() throws Exception {
        open(Paths.get("stubs/server/data"), null);
        mKeyboard.fluency.getPredictor().batchAddToUserModel("zeppelin", Sequence.Type.MESSAGE_START);
        assertEquals("zeppelin", predict("zep"));
        assertTrue(source(DELETE).isEnabled());
        mActivity.getPreferenceScreen().onItemClick(null, null, DELETE, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KeyboardHarness.idle();
        assertEquals("Language data deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(mKeyboard.fluency.getPredictor().getPredictions("zep", 1).isEmpty());
    }

    @Test
    public void fromTheInstallerOnlyTheDoneButtonReturns() throws Exception {
        open(Paths.get("stubs/server/data"), "com.zenrilia.service.PERSONALIZE_ACTIVITY_FROM_INSTALLER");
        // Opened with the installer action, the screen lists 4 entries and the SMS entry says its
        // messages were learned. The done button finishes with result 0, the value of
        // RESULT_CANCELED.
        assertEquals(4, mActivity.getPreferenceScreen().getRootAdapter().getCount());
        assertEquals("Your sent SMS have been learned", source(SMS).getSummary());
        assertFalse(mActivity.isFinishing());
        mActivity.findViewById(R.id.personalizer_activity_done_button).performClick();
        assertTrue(mActivity.isFinishing());
        assertEquals(0, shadowOf(mActivity).getResultCode());
    }
}
