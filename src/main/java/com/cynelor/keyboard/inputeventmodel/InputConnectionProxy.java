/*
 * Sends the keyboard's edits to the editor's current input connection, and keeps the touch
 * history in step with the composing text.
 */
package com.cynelor.keyboard.inputeventmodel;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.InputConnection;

import com.cynelor.keyboard.inputeventmodel.events.InputEvent;
import com.cynelor.keyboard.inputeventmodel.touchhistory.TouchHistoryManager;

public class InputConnectionProxy {

    private final InputMethodService mService;
    private final TouchHistoryManager mTouchHistoryManager;

    public InputConnectionProxy(InputMethodService service, TouchHistoryManager touchHistoryManager) {
        mService = service;
        mTouchHistoryManager = touchHistoryManager;
    }

    /**
     * The connection is fetched on every call because it changes as editors come and go. When no
     * editor is bound it is null, and each method then returns false without editing.
     */
    private InputConnection ic() {
        return mService.getCurrentInputConnection();
    }

    public boolean commitText(CharSequence text, int newCursorPosition, InputEvent event) {
        InputConnection ic = ic();
        // Committed text ends the composing word, so its touches no longer apply. The history is
        // cleared even when there is no connection to commit to.
        mTouchHistoryManager.clear();
        return ic != null && ic.commitText(text, newCursorPosition);
    }

    public boolean setComposingText(CharSequence text, int newCursorPosition, InputEvent event,
            TouchHistoryManager.TouchHistoryMarker touchHistory) {
        InputConnection ic = ic();
        // The marker becomes the current history, so the touches follow the composing text that
        // was just set.
        mTouchHistoryManager.setCurrentTouchHistoryMarker(touchHistory);
        return ic != null && ic.setComposingText(text, newCursorPosition);
    }

    /** Replaces the composing text with a correction and commits it. */
    public boolean commitCorrection(String correction, InputEvent event,
            TouchHistoryManager.TouchHistoryMarker touchHistory) {
        InputConnection ic = ic();
        // finishComposingText runs only when setComposingText succeeded, so true means both steps
        // took effect. The touch history is left as it was.
        return ic != null && ic.setComposingText(correction, 1) && ic.finishComposingText();
    }

    public boolean deleteSurroundingText(int before, int after) {
        InputConnection ic = ic();
        return ic != null && ic.deleteSurroundingText(before, after);
    }

    public boolean performEditorAction(int action) {
        InputConnection ic = ic();
        return ic != null && ic.performEditorAction(action);
    }
}
