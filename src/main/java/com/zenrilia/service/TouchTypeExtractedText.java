/*
 * The keyboard's own copy of the editor text around the cursor, changed in step with each edit
 * that the keyboard sends, so that handlers can read the text without asking the editor.
 */
package com.zenrilia.service;

import android.view.inputmethod.ExtractedText;

public class TouchTypeExtractedText extends ExtractedText {

    private int mWordStart;

    public TouchTypeExtractedText(ExtractedText o) {
        text = o.text == null ? "" : o.text;
        selectionStart = o.selectionStart;
        selectionEnd = o.selectionEnd;
        mWordStart = selectionEnd;
    }

    /** Replaces the word being composed, which ends at the cursor, with the given one. */
    public void setCurrentWord(String word) {
        String s = text.toString();
        text = s.substring(0, mWordStart) + word + s.substring(selectionEnd);
        selectionEnd = selectionStart = mWordStart + word.length();
    }

    /** Inserts text at the cursor; it ends the word being composed. */
    public void insertText(String inserted) {
        String s = text.toString();
        text = s.substring(0, selectionEnd) + inserted + s.substring(selectionEnd);
        selectionEnd = selectionStart = selectionEnd + inserted.length();
        mWordStart = selectionEnd;
    }

    public void deleteBack() {
        if (selectionEnd > 0) {
            String s = text.toString();
            text = s.substring(0, selectionEnd - 1) + s.substring(selectionEnd);
            selectionEnd = selectionStart = mWordStart = selectionEnd - 1;
        }
    }
}
