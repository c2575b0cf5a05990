/*
 * An input event raised by the keyboard, carrying the keyboard's mirror of the editor text at the
 * time it was raised.
 */
package com.cynelor.keyboard.inputeventmodel.events;

import com.zenrilia.service.TouchTypeExtractedText;

public class InputEvent {

    private final TouchTypeExtractedText mExtractedText;

    public InputEvent(TouchTypeExtractedText extractedText) {
        mExtractedText = extractedText;
    }

    public TouchTypeExtractedText getExtractedText() {
        return mExtractedText;
    }
}
