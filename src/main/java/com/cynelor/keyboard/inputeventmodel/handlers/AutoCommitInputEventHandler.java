/*
 * Handles an auto-commit event by splitting the current verbatim at the prediction's first term
 * break. The first predicted term is committed as a correction, a space follows, and the rest of
 * the verbatim becomes the new composing text. Each piece gets its own slice of the current touch
 * history, and the extracted-text mirror is updated after each edit so that it matches the input
 * connection. The handler does nothing unless the prediction has at least two term breaks and the
 * current verbatim still begins with the verbatim that produced the prediction. It then records
 * statistics for the committed word.
 */
package com.cynelor.keyboard.inputeventmodel.handlers;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.cynelor.keyboard.inputeventmodel.InputConnectionProxy;
import com.cynelor.keyboard.inputeventmodel.events.AutoCommitInputEvent;
import com.cynelor.keyboard.inputeventmodel.events.InputEvent;
import com.cynelor.keyboard.inputeventmodel.touchhistory.TouchHistoryManager;
import com.cynelor.preferences.TouchTypePreferences;
import com.cynelor.stats.TouchTypeStats;
import com.zenrilia.Prediction;
import com.zenrilia.service.TouchTypeExtractedText;

import junit.framework.Assert;

/**
 * Words committed by auto-commit are committed first, followed by a space.
 * We then set the composing text to the remainder of the verbatim.
 */
@Singleton
public class AutoCommitInputEventHandler implements
		InputEventHandlerInternal {

	private static final String TAG = AutoCommitInputEventHandler.class.getSimpleName();

    /**
     * Supplies the touch history marker that is split between the committed and remaining text,
     * and holds the undo flag that is cleared after the commit.
     */
    @Inject private TouchHistoryManager mTouchHistoryManager;
    /**
     * Resolved on each updateStatistics call; a null preferences object or null stats object skips
     * counting.
     */
    @Inject private Provider<TouchTypePreferences> mPreferencesProvider;
    
	@Override
	public void handleInput(InputConnectionProxy ic, InputEvent e)
			throws UnhandledInputEventException {
		
		// Just to make sure.
		Assert.assertTrue(e instanceof AutoCommitInputEvent);

        AutoCommitInputEvent autoCommitEvent = (AutoCommitInputEvent) e;
        TouchTypeExtractedText et = e.getExtractedText();

        CharSequence currentVerbatimText = autoCommitEvent.getVerbatim();
        CharSequence predictionVerbatimText = autoCommitEvent.getVerbatimCausingPrediction();
        Prediction prediction = autoCommitEvent.getPrediction();
        // Term breaks are used as character offsets into the verbatim; only the first offset
        // splits the text, although at least two breaks are required.
        Integer[] termBreaks = prediction.getTermBreaks();

        // The current verbatim must extend the one the prediction came from. For example, a
        // prediction made from 'thequ' still applies when the verbatim is now 'thequick', but not
        // when it is 'the'.
        if (termBreaks == null || termBreaks.length < 2 || !currentVerbatimText.toString().startsWith(predictionVerbatimText.toString())) {
        	return;
        }
        
        /*
         * As autocommits occur during predictions we don't know the underlying
         * touch history for the current verbatim. We have to copy it, and use it
         * for the separate pieces of text that we insert:
         */
        TouchHistoryManager.TouchHistoryMarker touchHistoryAll = mTouchHistoryManager.getCurrentTouchHistoryMarker();

        // Get the committed word details (may contain spaces)
        String commitText = prediction.get(0);
        // Example: verbatim 'thequick' with first term break 3 gives commitVerbatim 'the' and
        // remainingVerbatim 'quick'.
        CharSequence commitVerbatim = currentVerbatimText.subSequence(0, termBreaks[0]);
        // takeFirst and dropFirst are each applied to their own copy() of the full marker with the
        // same offset, so the history is split at the same point as the text.
        TouchHistoryManager.TouchHistoryMarker commitTextTouchHistory = touchHistoryAll.copy().takeFirst(termBreaks[0]);
        
        // Get the trimmed text details
        String remainingVerbatim = currentVerbatimText.toString().substring(termBreaks[0]);
        TouchHistoryManager.TouchHistoryMarker trimmedTextTouchHistory = touchHistoryAll.copy().dropFirst(termBreaks[0]);

        // The verbatim sent with the correction is only the committed part, set on the event
        // through setVerbatim.
        ic.commitCorrection(commitText, autoCommitEvent.setVerbatim(commitVerbatim), commitTextTouchHistory);
        // et mirrors the editor text locally, so each input connection call is followed by the
        // matching change to it.
        et.setCurrentWord(commitText);

        // Don't allow undo at the autocommitted word
        mTouchHistoryManager.setAllowUndoHere(false);

        // Commit a space to terminate the autocommitted word
        ic.commitText(" ", 1, autoCommitEvent);
        et.insertText(" ");

        // The remainder carries the touch history with its first termBreaks[0] points dropped,
        // matching the characters left in the composing text.
        ic.setComposingText(remainingVerbatim, 1, autoCommitEvent, trimmedTextTouchHistory);
        et.setCurrentWord(remainingVerbatim);

        // Record the autocommit in the statistics
        updateStatistics(commitVerbatim, commitText);
        
	}
    
    /**
     * Update statistics about autocommit. This is approximate because
     * we don't know the correct verbatim for the words inserted by autocommit.
     * As such, we have to use slightly hacky heuristics.
     * 
     * @param commitVerbatim The user's verbatim, which could contain multiple words.
     * @param commitText The text which was predicted for a given verbatim.
     */
    public void updateStatistics(CharSequence commitVerbatim, CharSequence commitText) {
        // A fresh preferences object is fetched on every call.
        TouchTypePreferences prefs = mPreferencesProvider.get();
        if (prefs != null) {
            TouchTypeStats stats = prefs.getTouchTypeStats();
            if (stats != null) {
                // Every auto-commit counts as one word and one inferred space, whatever the
                // verbatim contained.
                stats.incrementStatistic("stats_words_autocommitted");
                // Count the space inferred by the autocommit.
                stats.incrementStatistic("stats_spaces_inferred");
                if (!commitVerbatim.equals(commitText)) {
                    // If the verbatim and commit text don't match 
                    // (i.e. in hybridised or 'r' -> 'are' conversions,
                    // AutoCommit wouldn't be able to work out where the word boundaries were
                    // - hence we assume they both have one word and that we corrected
                    // the text.
                    stats.incrementStatistic("stats_words_completed");
                    // When the two texts differ, for example 'r' committed as 'are', one completed
                    // word is counted and both texts are passed to charsCorrected.
                    stats.charsCorrected(commitVerbatim, commitText);
                }
            }
        }
    }
}
