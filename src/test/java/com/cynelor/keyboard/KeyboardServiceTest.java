package com.cynelor.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import com.cynelor.KeyboardHarness;
import com.cynelor.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeyboardServiceTest {

    @Test
    public void tappedKeysTypeIntoTheEditor() {
        KeyboardHarness k = new KeyboardHarness().start();
        k.type("hi");
        k.tap(Keyboard.KEYCODE_SHIFT);
        k.tap('a');
        assertEquals("hiA", k.text());
        k.tap(Keyboard.KEYCODE_DELETE);
        k.tap(' ');
        k.tap(10);
        assertEquals("hi \n", k.text());
    }

    @Test
    public void shiftTwiceLocksCapitalsUntilPressedAgain() {
        KeyboardHarness k = new KeyboardHarness().start();
        k.tap(Keyboard.KEYCODE_SHIFT);
        k.tap(Keyboard.KEYCODE_SHIFT);
        k.type("ab");
        k.tap(Keyboard.KEYCODE_SHIFT);
        k.tap('c');
        assertEquals("ABc", k.text());
    }

    private void longPress(KeyboardHarness k, int code) {
        Keyboard.Key key = k.key(code);
        long down = SystemClock.uptimeMillis();
        k.touch(MotionEvent.ACTION_DOWN, key, down);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        k.touch(MotionEvent.ACTION_UP, key, down);
        KeyboardHarness.idle();
    }

    @Test
    public void longPressSendsTheSinglePopupCharacterOrOpensTheMiniKeyboard() {
        KeyboardHarness k = new KeyboardHarness().start();
        longPress(k, 'a');
        assertEquals("à", k.text());
        longPress(k, 'e');
        assertEquals("à", k.text());
        assertTrue((Boolean) ReflectionHelpers.getField(k.keyboardView, "mMiniKeyboardOnScreen"));
    }

    @Test
    public void enterKeyShowsTheIconOfTheEditorAction() {
        KeyboardHarness k = new KeyboardHarness();
        int[][] icons = {
            { EditorInfo.IME_ACTION_GO, R.drawable.sym_go },
            { EditorInfo.IME_ACTION_SEARCH, R.drawable.sym_search },
            { EditorInfo.IME_ACTION_SEND, R.drawable.sym_send },
            { EditorInfo.IME_ACTION_NEXT, R.drawable.sym_next },
            { EditorInfo.IME_ACTION_DONE, R.drawable.sym_done },
        };
        for (int[] icon : icons) {
            k.start(InputType.TYPE_CLASS_TEXT, icon[0]);
            assertEquals(icon[1], shadowOf(k.key(10).icon).getCreatedFromResId());
        }
    }
}
