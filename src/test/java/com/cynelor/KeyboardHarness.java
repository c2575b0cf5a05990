package com.cynelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import com.cynelor.keyboard.view.TouchTypeKeyboardView;
import com.cynelor.preferences.TouchTypePreferences;
import com.cynelor.swiftkey.phone.trial.KeyboardService;
import com.cynelor.util.TestActivity;
import com.zenrilia.service.FluencyServiceImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the keyboard as Android does: the fluency service is bound, the keyboard service created,
 * its input view shown for the editor of TestActivity, and keys are tapped on the view.
 */
public final class KeyboardHarness {

    public final Application app = RuntimeEnvironment.getApplication();
    public FluencyServiceImpl fluency;
    public KeyboardService service;
    public View inputView;
    public TouchTypeKeyboardView keyboardView;
    public EditText editor;

    public KeyboardHarness() {
        ReflectionHelpers.setStaticField(TouchTypePreferences.class, "sInstance", null);
        fluency = Robolectric.buildService(FluencyServiceImpl.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FluencyServiceImpl.class), fluency.onBind(null));
        service = Robolectric.buildService(KeyboardService.class).create().get();
        idle();
        inputView = service.onCreateInputView();
        keyboardView = (TouchTypeKeyboardView) inputView.findViewById(R.id.keyboard);
        TestActivity activity = Robolectric.setupActivity(TestActivity.class);
        editor = (EditText) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public KeyboardHarness start(int inputType, int imeOptions) {
        editor.setInputType(inputType);
        editor.setImeOptions(imeOptions);
        EditorInfo info = new EditorInfo();
        InputConnection ic = editor.onCreateInputConnection(info);
        ReflectionHelpers.setField(service, "mStartedInputConnection", ic);
        service.onStartInputView(info, false);
        inputView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        inputView.layout(0, 0, inputView.getMeasuredWidth(), inputView.getMeasuredHeight());
        idle();
        return this;
    }

    public KeyboardHarness start() {
        return start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0);
    }

    public Keyboard.Key key(int code) {
        for (Keyboard.Key key : keyboardView.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                return key;
            }
        }
        throw new AssertionError("no key " + code);
    }

    public void touch(int action, Keyboard.Key key, long downTime) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                key.x + key.width / 2f + keyboardView.getPaddingLeft(),
                key.y + key.height / 2f + keyboardView.getPaddingTop(), 0);
        keyboardView.onTouchEvent(e);
        e.recycle();
    }

    public void tap(int code) {
        Keyboard.Key key = key(code);
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, key, down);
        touch(MotionEvent.ACTION_UP, key, down);
        idle();
    }

    public void type(String text) {
        for (char c : text.toCharArray()) {
            tap(c);
        }
    }

    public String text() {
        return editor.getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work and the main looper run until done holds, for five seconds at most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }
}
