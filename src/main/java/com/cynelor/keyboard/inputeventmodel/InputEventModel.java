/*
 * Turns the keyboard's key presses into edits of the editor: letters build the composing word,
 * delete, space and enter end or change it, and shift cycles through unshifted, shifted and caps
 * lock. After each letter it asks the predictor for the current word; a top prediction that splits
 * the word into terms is handed to the auto-commit handler. Every event moves the typing stats.
 */
package com.cynelor.keyboard.inputeventmodel;

import android.graphics.Point;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.cynelor.keyboard.inputeventmodel.events.AutoCommitInputEvent;
import com.cynelor.keyboard.inputeventmodel.events.InputEvent;
import com.cynelor.keyboard.inputeventmodel.handlers.AutoCommitInputEventHandler;
import com.cynelor.keyboard.inputeventmodel.handlers.UnhandledInputEventException;
import com.cynelor.keyboard.inputeventmodel.touchhistory.TouchHistoryManager;
import com.cynelor.keyboard.service.TouchTypeSoftKeyboard.ShiftState;
import com.cynelor.preferences.TouchTypePreferences;
import com.cynelor.stats.TouchTypeStats;
import com.zenrilia.Prediction;
import com.zenrilia.service.LogUtil;
import com.zenrilia.service.Predictor;
import com.zenrilia.service.PredictorNotReadyException;
import com.zenrilia.service.TouchTypeExtractedText;

import java.util.List;

@Singleton
public class InputEventModel {

    private static final String TAG = "InputEventModel";

    @Inject private AutoCommitInputEventHandler mAutoCommitHandler;
    @Inject private TouchHistoryManager mTouchHistoryManager;
    @Inject private Provider<TouchTypePreferences> mPreferencesProvider;

    private InputConnectionProxy mIc;
    private Predictor mPredictor;
    private ShiftState mShiftState = ShiftState.UNSHIFTED;
    /**
     * The composing word typed so far. It is empty between words, and commitVerbatim resets it.
     */
    private String mVerbatim = "";
    private Prediction mTopPrediction;
    private TouchTypeExtractedText mExtractedText = new TouchTypeExtractedText(new ExtractedText());
    private int mEditorAction = EditorInfo.IME_ACTION_NONE;

    public void setInputConnection(InputConnectionProxy ic) {
        mIc = ic;
    }

    public void setPredictor(Predictor predictor) {
        mPredictor = predictor;
    }

    public void onStartInput(EditorInfo editorInfo) {
        mVerbatim = "";
        mTopPrediction = null;
        mTouchHistoryManager.clear();
        mExtractedText = new TouchTypeExtractedText(new ExtractedText());
        // An editor that sets IME_FLAG_NO_ENTER_ACTION gets no action, so Enter inserts a newline.
        // Otherwise the action bits are kept; for example, a search field's IME_ACTION_SEARCH
        // makes Enter run the search.
        mEditorAction = (editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
                ? EditorInfo.IME_ACTION_NONE : editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
        mShiftState = ShiftState.UNSHIFTED;
    }

    public ShiftState getShiftState() {
        return mShiftState;
    }

    /** Moves unshifted to shifted, shifted to caps lock and caps lock back to unshifted. */
    public ShiftState shift() {
        stats().keyStroked();
        // This depends on the order of the ShiftState enum. UNSHIFTED (0) becomes 1, SHIFTED; 1
        // becomes 2, CAPSLOCKED; 2 becomes 3 % 3 = 0, back to UNSHIFTED.
        mShiftState = ShiftState.values()[(mShiftState.ordinal() + 1) % ShiftState.values().length];
        return mShiftState;
    }

    public String getVerbatim() {
        return mVerbatim;
    }

    public Prediction getTopPrediction() {
        return mTopPrediction;
    }

    public void onCharacter(char c, Point touch) {
        TouchTypeStats stats = stats();
        stats.keyStroked();
        stats.characterEntered();
        // Only letters and the apostrophe extend the composing word. Any other character commits
        // the word followed by that character.
        if (Character.isLetter(c) || c == '\'') {
            // Shifted and caps lock both make the letter upper case, but only a one-time shift
            // drops back to unshifted after the letter.
            if (mShiftState != ShiftState.UNSHIFTED) {
                c = Character.toUpperCase(c);
            }
            if (mShiftState == ShiftState.SHIFTED) {
                mShiftState = ShiftState.UNSHIFTED;
            }
            mVerbatim += c;
            // The touch is added before the composing text is set, so the marker passed on already
            // includes this letter.
            mTouchHistoryManager.addTouch(touch);
            InputEvent event = new InputEvent(mExtractedText);
            mIc.setComposingText(mVerbatim, 1, event, mTouchHistoryManager.getCurrentTouchHistoryMarker());
            mExtractedText.setCurrentWord(mVerbatim);
            // Auto-commit is allowed after a typed letter but not after a delete, so removing
            // characters never splits the word.
            updatePredictions(true);
        } else {
            commitVerbatim(String.valueOf(c));
        }
    }

    public void onText(CharSequence text) {
        stats().keyStroked();
        // Inserted text counts as one keystroke but as many entered characters as it has.
        stats().charactersEntered(text.length());
        commitVerbatim(text.toString());
    }

    public void onDelete() {
        TouchTypeStats stats = stats();
        stats.keyStroked();
        stats.backspacePressed();
        // With a composing word, only its last character and touch are removed and the predictions
        // are redone. With no word, the character before the cursor is deleted in the editor and
        // in the mirror.
        if (mVerbatim.length() > 0) {
            mVerbatim = mVerbatim.substring(0, mVerbatim.length() - 1);
            mTouchHistoryManager.removeLastTouch();
            mIc.setComposingText(mVerbatim, 1, new InputEvent(mExtractedText),
                    mTouchHistoryManager.getCurrentTouchHistoryMarker());
            mExtractedText.setCurrentWord(mVerbatim);
            updatePredictions(false);
        } else {
            mIc.deleteSurroundingText(1, 0);
            mExtractedText.deleteBack();
        }
    }

    /** Ends the word with a space; with auto-complete mode 2 the top prediction is picked first. */
    public void onSpace() {
        // In auto-complete mode 2 the space bar picks the prediction. pickPrediction counts the
        // space in entered characters, and no keystroke is counted on this path.
        if (mTopPrediction != null && prefs().getAutoCompleteMode() == 2) {
            pickPrediction();
            return;
        }
        stats().keyStroked();
        stats().characterEntered();
        commitVerbatim(" ");
    }

    public void onEnter() {
        stats().keyStroked();
        // For a real editor action, the word is committed with no suffix before the action runs.
        // Otherwise Enter commits the word followed by a newline.
        if (mEditorAction != EditorInfo.IME_ACTION_NONE && mEditorAction != EditorInfo.IME_ACTION_UNSPECIFIED) {
            commitVerbatim("");
            mIc.performEditorAction(mEditorAction);
        } else {
            commitVerbatim("\n");
        }
    }

    /** Commits the top prediction in place of the composing word, followed by a space. */
    public void pickPrediction() {
        if (mTopPrediction == null) {
            return;
        }
        String word = mTopPrediction.toString();
        TouchTypeStats stats = stats();
        stats.wordPredicted();
        // A prediction counts as a completion only when it differs from what was typed.
        if (!word.equals(mVerbatim)) {
            stats.wordCompleted();
        }
        // This counts the characters the prediction added, plus one for the space. For example,
        // typing "hel" and picking "hello" counts 5 - 3 + 1 = 3.
        stats.charactersEntered(word.length() - mVerbatim.length() + 1);
        mVerbatim = word;
        commitVerbatim(" ");
    }

    public void finishInput() {
        commitVerbatim("");
    }

    /**
     * The word and the prediction are reset before committing, so a later event starts a new word.
     * Empty text sends nothing to the editor. The mirror receives only the suffix, and the touch
     * history is cleared in every case.
     */
    private void commitVerbatim(String suffix) {
        String text = mVerbatim + suffix;
        mVerbatim = "";
        mTopPrediction = null;
        if (text.length() > 0) {
            mIc.commitText(text, 1, new InputEvent(mExtractedText));
            mExtractedText.insertText(suffix);
        }
        mTouchHistoryManager.clear();
    }

    private void updatePredictions(boolean allowAutoCommit) {
        mTopPrediction = null;
        // There is no prediction while the fluency service has not connected, when the word is
        // empty, or in auto-complete mode 0.
        if (mPredictor == null || mVerbatim.length() == 0 || prefs().getAutoCompleteMode() == 0) {
            return;
        }
        try {
            List<Prediction> predictions = mPredictor.getPredictions(mVerbatim, 1);
            Prediction top = predictions.isEmpty() ? null : predictions.get(0);
            // More than one term break means the prediction splits the typed word into several
            // terms.
            if (top != null && top.getTermBreaks().length > 1) {
                // With auto-commit allowed and a typing style other than 0, the handler is given
                // the split. The word is then cut at the first term break and predicted again. For
                // example, a first break at 3 turns a six-letter word into its last three letters.
                if (allowAutoCommit && prefs().getTypingStyle() != 0) {
                    String verbatim = mVerbatim;
                    mAutoCommitHandler.handleInput(mIc,
                            new AutoCommitInputEvent(mExtractedText, verbatim, verbatim, top));
                    mVerbatim = verbatim.substring(top.getTermBreaks()[0]);
                    predictions = mPredictor.getPredictions(mVerbatim, 1);
                    top = predictions.isEmpty() ? null : predictions.get(0);
                }
                // A prediction that still spans several terms is dropped, so only single-term
                // predictions reach the button.
                if (top != null && top.getTermBreaks().length > 1) {
                    top = null;
                }
            }
            mTopPrediction = top;
        } catch (PredictorNotReadyException e) {
            LogUtil.w(TAG, "Predictor not ready");
        } catch (UnhandledInputEventException e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }

    /**
     * The provider is read on every call, so a change to the settings takes effect on the next
     * key.
     */
    private TouchTypePreferences prefs() {
        return mPreferencesProvider.get();
    }

    /**
     * The stats are only changed here. The service saves them after each event.
     */
    private TouchTypeStats stats() {
        return prefs().getTouchTypeStats();
    }
}
