/*
 * The input method service: inflates the input view holding the keyboard view and the prediction
 * button, picks the keyboard for each editor, and passes the view's key events to the input event
 * model. It binds the fluency service for the predictor and the layouts of the language packs.
 */
package com.cynelor.keyboard.service;

import android.graphics.Point;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import com.google.inject.Injector;
import com.cynelor.R;
import com.cynelor.keyboard.KeyboardSwitcher;
import com.cynelor.keyboard.LanguageSwitcher;
import com.cynelor.keyboard.TouchTypeKeyboard;
import com.cynelor.keyboard.inputeventmodel.InputConnectionProxy;
import com.cynelor.keyboard.inputeventmodel.InputEventModel;
import com.cynelor.keyboard.inputeventmodel.touchhistory.TouchHistoryManager;
import com.cynelor.keyboard.view.TouchTypeKeyboardView;
import com.cynelor.preferences.TouchTypePreferences;
import com.cynelor.stats.StatsSenderJob;
import com.zenrilia.Prediction;
import com.zenrilia.service.FluencyServiceProxy;

import roboguice.application.RoboApplication;

public class TouchTypeSoftKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener {

    /**
     * The order of the constants is the order in which InputEventModel.shift cycles through them.
     */
    public enum ShiftState { UNSHIFTED, SHIFTED, CAPSLOCKED }

    private static TouchTypeSoftKeyboard sInstance;

    private TouchTypeKeyboardView mKeyboardView;
    private Button mPredictionButton;
    private KeyboardSwitcher mKeyboardSwitcher;
    private LanguageSwitcher mLanguageSwitcher;
    private InputEventModel mInputEventModel;
    private FluencyServiceProxy mFluencyServiceProxy;

    public static TouchTypeSoftKeyboard getInstance() {
        return sInstance;
    }

    public TouchTypeKeyboardView getKeyboardView() {
        return mKeyboardView;
    }

    public KeyboardSwitcher getKeyboardSwitcher() {
        return mKeyboardSwitcher;
    }

    public InputEventModel getInputEventModel() {
        return mInputEventModel;
    }

    @Override
    public void onCreate() {
        // The theme is set before super.onCreate, which creates the input window that the theme
        // must style.
        setTheme(R.style.KeyboardTheme);
        super.onCreate();
        sInstance = this;
        // The application must be a RoboApplication, or this cast fails.
        Injector injector = ((RoboApplication) getApplication()).getInjector();
        // TouchHistoryManager is a singleton, so the proxy and the model share one touch history.
        mInputEventModel = injector.getInstance(InputEventModel.class);
        mInputEventModel.setInputConnection(
                new InputConnectionProxy(this, injector.getInstance(TouchHistoryManager.class)));
        // The predictor reaches the model only once the fluency service connects. Until then
        // updatePredictions returns no prediction.
        mFluencyServiceProxy = new FluencyServiceProxy() {
            @Override
            protected void onServiceConnected() {
                mInputEventModel.setPredictor(getPredictor());
            }
        };
        mFluencyServiceProxy.onCreate(this);
        new StatsSenderJob().reportToHeroditus(this);
    }

    @Override
    public void onDestroy() {
        mFluencyServiceProxy.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public View onCreateInputView() {
        // The keyboard view, the switchers and the prediction button are only set up here. Until
        // the input view is created they are null, which is why onKeyDown checks the keyboard
        // view.
        View inputView = getLayoutInflater().inflate(R.layout.input_view, null);
        mKeyboardView = (TouchTypeKeyboardView) inputView.findViewById(R.id.keyboard);
        mKeyboardView.setOnKeyboardActionListener(this);
        mPredictionButton = (Button) inputView.findViewById(R.id.prediction);
        mPredictionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputEventModel.pickPrediction();
                updatePrediction();
            }
        });
        mKeyboardSwitcher = new KeyboardSwitcher(this, mKeyboardView);
        mLanguageSwitcher = new LanguageSwitcher(this, mKeyboardSwitcher, mFluencyServiceProxy, mInputEventModel);
        mKeyboardSwitcher.setLanguageSwitcher(mLanguageSwitcher);
        mKeyboardView.setLanguageSwitcher(mLanguageSwitcher);
        return inputView;
    }

    @Override
    public void onStartInputView(EditorInfo editorInfo, boolean restarting) {
        super.onStartInputView(editorInfo, restarting);
        TouchTypePreferences prefs = TouchTypePreferences.getInstance(this);
        // The settings are read again each time the view starts, so changes made in the settings
        // screens apply the next time the keyboard shows.
        mKeyboardView.setLongPressTimeOut(prefs.getLongPressTimeout());
        mKeyboardView.setKeyPreviewsEnabled(prefs.isKeyPreviewsEnabled());
        // The model is reset for the new editor before the keyboard for it is chosen.
        mInputEventModel.onStartInput(editorInfo);
        // Packs may have been downloaded, enabled or deleted since the keyboard was last shown.
        mFluencyServiceProxy.runWhenConnected(new Runnable() {
            public void run() {
                mLanguageSwitcher.updateLayouts();
            }
        });
        // Passing the arrows setting makes the switcher drop its cached keyboards when that
        // setting has changed.
        mKeyboardSwitcher.setKeyboardMode(keyboardMode(editorInfo), editorInfo.imeOptions, prefs.isArrowsEnabled());
        prefs.getTouchTypeStats().keyboardOpened();
        prefs.saveTouchTypeStats();
        updatePrediction();
    }

    /**
     * The input class is checked first: number and date fields get symbols, and phone fields get
     * the phone mode. Only other classes reach the variation check. For example, a text field with
     * the email variation gets MODE_EMAIL.
     */
    private int keyboardMode(EditorInfo editorInfo) {
        switch (editorInfo.inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
                return KeyboardSwitcher.MODE_SYMBOLS;
            case InputType.TYPE_CLASS_PHONE:
                return KeyboardSwitcher.MODE_PHONE;
        }
        switch (editorInfo.inputType & InputType.TYPE_MASK_VARIATION) {
            case InputType.TYPE_TEXT_VARIATION_URI:
                return KeyboardSwitcher.MODE_URL;
            case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                return KeyboardSwitcher.MODE_EMAIL;
            case InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE:
                return KeyboardSwitcher.MODE_IM;
        }
        return KeyboardSwitcher.MODE_TEXT;
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
        // The composing word is committed before the view goes away, so it is not left unfinished
        // in the editor.
        mInputEventModel.finishInput();
        TouchTypeKeyboard keyboard = (TouchTypeKeyboard) mKeyboardView.getKeyboard();
        if (keyboard != null) {
            keyboard.getAnimatorManager().endRunningAnimations();
        }
        mKeyboardView.closing();
        TouchTypePreferences.getInstance(this).saveTouchTypeStats();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A hardware space is taken only while the soft keyboard is showing and the setting does
        // not disable it. Returning true consumes the key. Otherwise the platform handles it.
        if (keyCode == KeyEvent.KEYCODE_SPACE && mKeyboardView != null && mKeyboardView.isShown()
                && !TouchTypePreferences.getInstance(this).isHardKeyboardSpacebarDisabled()) {
            mInputEventModel.onSpace();
            updatePrediction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
                mInputEventModel.onDelete();
                break;
            case Keyboard.KEYCODE_SHIFT:
                ShiftState shift = mInputEventModel.shift();
                updateShift(shift);
                break;
            case Keyboard.KEYCODE_MODE_CHANGE:
                mKeyboardSwitcher.toggleSymbols();
                break;
            // Key code 10 is the newline character, sent by the Enter key.
            case 10:
                mInputEventModel.onEnter();
                break;
            case ' ':
                mInputEventModel.onSpace();
                break;
            default:
                // Only positive codes are characters. Negative key codes not matched above are
                // ignored.
                if (primaryCode > 0) {
                    mInputEventModel.onCharacter((char) primaryCode, mKeyboardView.getTouchLocation());
                    // After a letter typed in one-time shift, the model is back to unshifted, so
                    // the keyboard and view are updated to match.
                    if (mInputEventModel.getShiftState() == ShiftState.UNSHIFTED && mKeyboardView.isShifted()) {
                        updateShift(ShiftState.UNSHIFTED);
                    }
                }
                break;
        }
        // The stats are saved after every key, so the counts survive the service being killed.
        TouchTypePreferences.getInstance(this).saveTouchTypeStats();
        updatePrediction();
    }

    private void updateShift(ShiftState shift) {
        TouchTypeKeyboard keyboard = (TouchTypeKeyboard) mKeyboardView.getKeyboard();
        // Caps lock and a one-time shift both show the shifted keys. Caps lock is also marked on
        // the keyboard.
        keyboard.setCapsLock(shift == ShiftState.CAPSLOCKED);
        keyboard.setMainModeShifted(shift != ShiftState.UNSHIFTED);
        mKeyboardView.setShifted(shift != ShiftState.UNSHIFTED);
        mKeyboardView.changeShiftIcon(shift != ShiftState.UNSHIFTED);
    }

    private void updatePrediction() {
        Prediction top = mInputEventModel.getTopPrediction();
        // With no prediction the button is blank and disabled, so a tap cannot pick a stale word.
        mPredictionButton.setText(top == null ? "" : top.toString());
        mPredictionButton.setEnabled(top != null);
    }

    @Override
    public void onText(CharSequence text) {
        mInputEventModel.onText(text);
        updatePrediction();
    }

    @Override
    public void swipeLeft() {
        TouchTypePreferences prefs = TouchTypePreferences.getInstance(this);
        // A left swipe is counted as a swipe and then acts as a delete, which also counts a
        // keystroke and a backspace.
        prefs.getTouchTypeStats().swipeleftUsed();
        mInputEventModel.onDelete();
        prefs.saveTouchTypeStats();
        updatePrediction();
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
        // A downward swipe hides the keyboard. Right and up swipes do nothing.
        requestHideSelf(0);
    }

    @Override
    public void swipeUp() {
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }
}
