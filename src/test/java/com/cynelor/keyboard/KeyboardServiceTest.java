/*
 * Tests of the keyboard input method, driven through the harness. Taps and typed strings go into
 * an editor whose text is read back. The tests cover shift and caps lock, long-press popups, and
 * how the legacy touch view splits a jumping second pointer. They also check the enter key's icon
 * for each editor action.
 */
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
import com.cynelor.keyboard.view.LegacyTouchUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeyboardServiceTest {

    @Test
    public void tappedKeysTypeIntoTheEditor() {
        KeyboardHarness k = new KeyboardHarness().start();
        k.type("hi");
        // A single shift capitalises only the next letter: "hi", then "A".
        k.tap(Keyboard.KEYCODE_SHIFT);
        k.tap('a');
        assertEquals("hiA", k.text());
        // Delete removes the "A", then a space and code 10 (newline) give "hi \n".
        k.tap(Keyboard.KEYCODE_DELETE);
        k.tap(' ');
        k.tap(10);
        assertEquals("hi \n", k.text());
    }

    @Test
    public void shiftTwiceLocksCapitalsUntilPressedAgain() {
        KeyboardHarness k = new KeyboardHarness().start();
        // Two shifts lock capitals for "AB", and a third releases them, so 'c' stays lower case:
        // "ABc".
        k.tap(Keyboard.KEYCODE_SHIFT);
        k.tap(Keyboard.KEYCODE_SHIFT);
        k.type("ab");
        k.tap(Keyboard.KEYCODE_SHIFT);
        k.tap('c');
        assertEquals("ABc", k.text());
    }

    private void longPress(KeyboardHarness k, int code) {
        Keyboard.Key key = k.key(code);
        // The down and up events share one down time. Advancing the main looper clock 600 ms
        // between them lets the long-press timer fire before the key is released.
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
        // Key 'a' has a single popup character, which is typed directly as "à". Key 'e' opens the
        // mini keyboard instead and leaves the text unchanged.
        assertEquals("à", k.text());
        longPress(k, 'e');
        assertEquals("à", k.text());
        assertTrue((Boolean) ReflectionHelpers.getField(k.keyboardView, "mMiniKeyboardOnScreen"));
    }

    /** Two pointers moving in one batch, the second jumping 290 pixels down. */
    private static MotionEvent secondPointerJumps() {
        // Pointer ids 0 and 1 start at (10, 10) and (210, 10), since x is 10 + 200 * i.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 10 + 200 * i;
            at[i].y = 10;
        }
        // The arguments after the coordinates are meta state 0, button state 0, x and y precision
        // 1, and device id, edge flags, source and flags all 0.
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1,
                0, 0, 0, 0);
        // Setting pointer 1's y to 300 and adding a batch at time 10 gives the event a later
        // sample in which only that pointer moved, by 300 - 10 = 290 pixels.
        at[1].y = 300;
        e.addBatch(10, at, 0);
        return e;
    }

    @Test
    public void aJumpOfTheSecondPointerLiftsAndLowersThatPointer() {
        List<Integer> actions = new ArrayList<>();
        // The override records every action passed to onTouchEvent, including events the view
        // feeds back into itself through this method.
        LegacyTouchUtils view = new LegacyTouchUtils(RuntimeEnvironment.getApplication(), null, 0) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                actions.add(event.getAction());
                return super.onTouchEvent(event);
            }
        };
        view.onTouchEvent(secondPointerJumps());
        // 0x100 is pointer index 1 shifted left by 8, the action's pointer-index bits. The view
        // answers the jump with the original move, then a lift and a lowering of pointer 1.
        assertEquals(List.of(MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | 0x100,
                MotionEvent.ACTION_POINTER_DOWN | 0x100), actions);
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
            // One harness is restarted for each editor action, and the enter key (code 10) must
            // show the drawable listed beside that action.
            k.start(InputType.TYPE_CLASS_TEXT, icon[0]);
            assertEquals(icon[1], shadowOf(k.key(10).icon).getCreatedFromResId());
        }
    }
}
