/*
 * Tests of the language pack manager screen against a local HTTP server that serves files from
 * stubs/server/data. The screen lists the downloadable packs as buttons, and after both are
 * clicked it shows one checkbox per downloaded pack. Tests poll the main looper until the expected
 * widgets appear. They then check the enabled pack IDs, the reload request when the screen pauses,
 * switching layouts by swiping the spacebar, and that only a disabled pack can be deleted.
 */
package com.zenrilia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.cynelor.KeyboardHarness;
import com.cynelor.preferences.TouchTypePreferences;
import com.cynelor.server.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {

    private HttpServer mServer;
    private ActivityController<ManagerActivity> mController;
    private ManagerActivity mActivity;

    @Before
    public void startServer() throws Exception {
        ReflectionHelpers.setStaticField(TouchTypePreferences.class, "sInstance", null);
        // The data path is relative, so it resolves against the working directory of the test run.
        mServer = StubServer.start(0, Paths.get("stubs/server/data"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_server_url", "http://127.0.0.1:" + mServer.getAddress().getPort())
                .commit();
        // setup() takes the activity through create, start and resume, so it begins loading the
        // pack list straight away.
        mController = Robolectric.buildActivity(ManagerActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    /**
     * Only the direct children of the content view's first child's first child are searched, not
     * deeper views, and views of other types are skipped.
     */
    private <T extends View> List<T> widgets(Class<T> type) {
        List<T> found = new ArrayList<T>();
        ViewGroup list = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content))
                .getChildAt(0);
        list = (ViewGroup) list.getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (type.isInstance(list.getChildAt(i))) {
                found.add(type.cast(list.getChildAt(i)));
            }
        }
        return found;
    }

    private void waitFor(Class<? extends View> type, int count) throws InterruptedException {
        KeyboardHarness.idleUntil(() -> widgets(type).size() == count);
        // The assertion fails the test if polling ended without the expected number of widgets.
        assertEquals(count, widgets(type).size());
    }

    private void downloadBoth() throws InterruptedException {
        // Two download buttons mean both packs are listed; two checkboxes afterwards mean both
        // downloads finished.
        waitFor(Button.class, 2);
        for (Button button : widgets(Button.class)) {
            button.performClick();
        }
        waitFor(CheckBox.class, 2);
    }

    @Test
    public void downloadedPacksAreEnabledAndSwitchedOnTheSpacebar() throws Exception {
        downloadBoth();
        assertEquals("[en, fr]", mActivity.mLanguagePackManager.getEnabledLanguagePackIDs().toString());
        // Pausing the screen must ask the prediction service to reload, which is the next started
        // service's action.
        mController.pause();
        assertEquals(FluencyServiceImpl.ACTION_RELOAD,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        KeyboardHarness k = new KeyboardHarness().start();
        TouchTypePreferences prefs = TouchTypePreferences.getInstance(k.app);
        // With both packs enabled the keyboard starts on Layout.get(1), and the space key's label
        // mentions English.
        assertEquals(Layout.get(1), prefs.getKeyboardLayout());
        assertTrue(((com.cynelor.keyboard.LanguageSwitcher) ReflectionHelpers.getField(k.service,
                "mLanguageSwitcher")).getSpaceDrawable().getLabel().contains("English"));

        android.inputmethodservice.Keyboard.Key space = k.key(' ');
        long down = SystemClock.uptimeMillis();
        // Space is held for 600 ms, then the pointer moves to one key width past the space key's
        // right edge (x + 2 * width), at half its height, and is released there.
        k.touch(MotionEvent.ACTION_DOWN, space, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        MotionEvent move = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                space.x + space.width * 2, space.y + space.height / 2f, 0);
        k.keyboardView.onTouchEvent(move);
        move.setAction(MotionEvent.ACTION_UP);
        k.keyboardView.onTouchEvent(move);
        KeyboardHarness.idle();
        // The swipe moves to Layout.get(2) and types nothing, so the editor text stays "".
        assertEquals(Layout.get(2), prefs.getKeyboardLayout());
        assertEquals("", k.text());
    }

    @Test
    public void onlyADisabledPackCanBeDeleted() throws Exception {
        downloadBoth();
        // With both packs enabled the delete menu shows a message mentioning "disabled" instead of
        // a list.
        mActivity.onOptionsItemSelected(new RoboMenuItem());
        AlertDialog none = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(none).getMessage().toString().contains("disabled"));
        none.dismiss();

        // Unchecking the second checkbox disables the French pack, which is then the only
        // deletable entry at position 0. Choosing it removes the "fr" directory, keeps "en", and
        // leaves one checkbox.
        widgets(CheckBox.class).get(1).setChecked(false);
        mActivity.onOptionsItemSelected(new RoboMenuItem());
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Français", choose.getListView().getAdapter().getItem(0).toString());
        shadowOf(choose).clickOnItem(0);
        File languages = mActivity.mLanguagePackManager.getLanguagesDirectory();
        assertFalse(new File(languages, "fr").exists());
        assertTrue(new File(languages, "en").exists());
        assertEquals(1, widgets(CheckBox.class).size());
    }
}
