/*
 * Raised when a prediction splits the verbatim into terms: holds the current verbatim, the
 * verbatim that caused the prediction, and the prediction itself.
 */
package com.cynelor.keyboard.inputeventmodel.events;

import com.zenrilia.Prediction;
import com.zenrilia.service.TouchTypeExtractedText;

public class AutoCommitInputEvent extends InputEvent {

    private CharSequence mVerbatim;
    private final CharSequence mVerbatimCausingPrediction;
    private final Prediction mPrediction;

    public AutoCommitInputEvent(TouchTypeExtractedText extractedText, CharSequence verbatim,
            CharSequence verbatimCausingPrediction, Prediction prediction) {
        super(extractedText);
        mVerbatim = verbatim;
        mVerbatimCausingPrediction = verbatimCausingPrediction;
        mPrediction = prediction;
    }

    public CharSequence getVerbatim() {
        return mVerbatim;
    }

    public CharSequence getVerbatimCausingPrediction() {
        return mVerbatimCausingPrediction;
    }

    public Prediction getPrediction() {
        return mPrediction;
    }

    /** Replaces the verbatim and returns this event, so it can be passed on in one call. */
    public AutoCommitInputEvent setVerbatim(CharSequence verbatim) {
        mVerbatim = verbatim;
        return this;
    }
}
