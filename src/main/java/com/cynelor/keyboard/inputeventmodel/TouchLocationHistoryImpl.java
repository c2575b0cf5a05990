/*
 * Mirrors the editor's text in a local spannable buffer so the composing region can be reported as
 * touch locations. Each editing call first aligns the buffer with the editor's extracted text. It
 * then applies the edit to the buffer and to the composing indices, which index the buffer rather
 * than the editor. While modelling is enabled, typing one modelled character attaches a span
 * marker holding the shift state, last touch point and model id. beginBatchEdit enables modelling
 * and hashes the text before the composing end; endBatchEdit disables it and notifies candidate
 * listeners if that text changed or composing finished.
 */
package com.cynelor.keyboard.inputeventmodel;

import android.graphics.Point;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.ExtractedText;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.cynelor.keyboard.service.TouchTypeSoftKeyboard;
import com.zenrilia.TouchLocation;
import com.zenrilia.service.TouchTypeExtractedText;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Keeps a local history of the editor content, marking each character that
 * was produced by a key press with its touch location, so that the current
 * composing region can be reported as a list of touch locations.
 */
@Singleton
public class TouchLocationHistoryImpl implements TouchLocationHistory {

    private static String TAG = TouchLocationHistoryImpl.class.getSimpleName();

    /**
     * Stores a representation of editor content. The meaning of indices within
     * this buffer is arbitrary, and need not directly corresponded to indices
     * within the editor.
     */
    private SpannableStringBuilder mHistory = new SpannableStringBuilder();

    /**
     * Defines where, in our local history buffer, the composing region begins
     * and ends.
     */
    private int mComposingStart = -1, mComposingEnd = -1;

    /**
     * Editor offset corresponding to the start of the history buffer.
     */
    private int mHistoryOffset = 0;

    /**
     * Whether input modelling is enabled for the current batch edit.
     */
    private boolean mInputModellingEnabled;

    /**
     * Source of the last touch point that is stored in each new marker.
     */
    private TouchLocator mLocator;
    /**
     * Supplies the shift state that is recorded in each new marker.
     */
    private KeyboardState mKeyboardState;
    /**
     * Decides which characters get markers and supplies the model id; a marker only becomes a
     * touch point again while its id matches this model's current id.
     */
    private InputModel mInputModel;
    /**
     * Notified by endBatchEdit when the candidates need refreshing.
     */
    private ListenerManager mListenerManager;

    /**
     * Hold on to a hash code of the text that appears before the composing
     * region, for checking against when the batch edit ends
     */
    private int mHashCodeCache = 0;

    /**
     * Set to true when finishComposingText is called. Subsequent calls to
     * endBatchEdit() will update predictions if this flag is set. Flag is
     * reset when beginBatchEdit() is called.
     */
    private boolean mPredictionsChangedFlag = false;


    @Inject
    public TouchLocationHistoryImpl(TouchLocator locator, KeyboardState keyboardState,
            InputModel inputModel, ListenerManager listenerManager) {

        mLocator = locator;
        mKeyboardState = keyboardState;
        mInputModel = inputModel;
        mListenerManager = listenerManager;
    }

    /**
     * The initial -1/-1 state fails because the start is negative; an end beyond the buffer also
     * fails.
     */
    private boolean isReady() {
        return (mComposingStart >= 0 && mComposingEnd <= mHistory.length());
    }

    /**
     * Returns one TouchLocation per buffer index in [mComposingStart, mComposingEnd), e.g. start 3
     * and end 6 give entries for indices 3, 4 and 5. The list is empty when not ready or when the
     * region is empty, as right after finishComposingText.
     */
    @Override
    public List<TouchLocation> getCurrentTouchLocations() {

        if (!isReady()) {
            return new ArrayList<TouchLocation>();
        } else {
            List<TouchLocation> touches = new ArrayList<TouchLocation>();
            for (int i = mComposingStart; i < mComposingEnd; i++) {
                touches.add(touchLocationAt(i));
            }

            return touches;
        }
    }

    private TouchLocation touchLocationAt(int index) {

        // getCurrentTouchLocations only passes indices below mComposingEnd, which isReady keeps
        // within the buffer length.
        Assert.assertTrue(index >= 0 && index < mHistory.length());

        /*
         * If this character was produced by the input model, return a
         * TouchLocation object built with information from this InputModel.
         * Otherwise return a degenerate TouchLocation object.
         */
        HistorySpanMarker[] markers = mHistory.getSpans(index, index,
                HistorySpanMarker.class);
        int modelId = mInputModel.getModelId();

        TouchLocation touch;
        // Only the first marker found at this index is consulted, and a model id of -1 never
        // matches. setComposingText places each marker at the index of the character it was made
        // for.
        if (markers.length > 0 && markers[0].mModelId != -1
                && markers[0].mModelId == modelId) {
            // Rebuilds the recorded touch point with the keyboard shift state converted to the
            // Fluency form.
            touch = TouchLocation.location(markers[0].mTouchPoint.x,
                    markers[0].mTouchPoint.y, shiftState(markers[0].mShiftState));
        } else {
            // Without a matching marker, the character itself is reported as a one-character
            // string.
            touch = TouchLocation.character(String.valueOf(mHistory
                    .charAt(index)));
        }

        return touch;
    }

    /**
     * Maps the keyboard's shift state onto the two-valued Fluency one: SHIFTED and CAPSLOCKED both
     * become SHIFTED, and anything else becomes UNSHIFTED.
     */
    private TouchLocation.ShiftState shiftState(TouchTypeSoftKeyboard.ShiftState shift) {

        TouchLocation.ShiftState shiftState;
        switch (shift) {
            case SHIFTED:
                shiftState = TouchLocation.ShiftState.SHIFTED;
                break;
            case CAPSLOCKED:
                shiftState = TouchLocation.ShiftState.SHIFTED;
                break;
            default:
                shiftState = TouchLocation.ShiftState.UNSHIFTED;
                break;
        }

        return shiftState;
    }

    /**
     * History related methods
     */

    private TouchTypeExtractedText boundsCheckedExtractedText(ExtractedText o) {
        // Replaces null text with an empty string and clamps selectionEnd into [0, text length],
        // so later substring and delete calls get indices in range. For example, selectionEnd 12
        // on 10 characters becomes 10. selectionStart is left unchanged.
        TouchTypeExtractedText input = new TouchTypeExtractedText(o);
        if (input.text == null) {
            input.text = "";
        }
        if (input.selectionEnd < 0) {
            input.selectionEnd = 0;
        } else {
            if (input.selectionEnd > input.text.length()) {
                input.selectionEnd = input.text.length();
            }
        }
        return input;
    }

    private String comparableRegion(TouchTypeExtractedText input) {

        /*
         * Build a string, from the local text buffer, that broadly corresponds
         * to the specified extracted text, by shifting the history by the
         * difference between the extracted text offset and the history offset.
         */

        int adjustedStart = input.startOffset - mHistoryOffset;
        // adjustedStart is where the extracted text begins relative to the buffer start. With
        // history offset 100, buffer length 20 and extracted start 105, it is 5, giving buffer[5,
        // 20). A start of -5 gives buffer[0, 15), and a start far enough below zero or beyond the
        // buffer's end gives an empty string.
        int subStart = Math.min(mHistory.length(), Math.max(0, adjustedStart));
        int subEnd = Math.max(0,
                Math.min(mHistory.length(), adjustedStart + mHistory.length()));
        return mHistory.toString().substring(subStart, subEnd);
    }

    /**
     * Same test as isReady; alignTo uses it to decide whether the composing indices must be
     * rebuilt.
     */
    private boolean isComposingRegionValid() {
        return mComposingStart >= 0 && mComposingEnd <= mHistory.length();
    }

    private void alignTo(TouchTypeExtractedText etRaw) {

        // s0 is the part of the buffer that should line up with the editor text s1.
        TouchTypeExtractedText input = boundsCheckedExtractedText(etRaw);
        String s0 = comparableRegion(input);
        String s1 = input.text.toString();

        /*
         * If both composing segment indices are negative, then we set the
         * entire history buffer to the content in this ET.
         */
        if (mComposingStart == -1 && mComposingEnd == -1) {
            resetHistory(input);
        }

        if (!s1.contentEquals(s0)) {

            // Looks for the buffer slice inside the editor text; the index found is how many
            // editor characters come before it.
            int existingIndexCorrespondingToStr1Start = s1.indexOf(s0);

            // An empty side is treated as no match, since an empty s0 would be found at index 0 of
            // any text.
            if (existingIndexCorrespondingToStr1Start == -1
                    || TextUtils.isEmpty(s1) || TextUtils.isEmpty(s0)) {

                // Our buffer no longer matches the editor, so build a new
                // buffer from the input extracted text.
                String.format("alignTo: History abandoned (%s -> %s)",
                        mHistory.toString(), s1);
                // Markers are lost along with the old buffer, so those characters later report as
                // plain characters.
                mHistory = new SpannableStringBuilder(s1);

            } else {

                /*
                 * The history is contained within the extracted text. Insert
                 * the characters of the extracted text that come before and
                 * after it.
                 */

                int insertPositionInBuffer = Math.max(0, input.startOffset
                        - mHistoryOffset);

                // Inserts the editor characters that come before the match, e.g. s1 "the cat" and
                // s0 "cat" insert "the " in front.
                if (existingIndexCorrespondingToStr1Start > 0) {
                    mHistory.insert(insertPositionInBuffer, s1, 0,
                            existingIndexCorrespondingToStr1Start);
                }

                // Inserts the characters of s1 that follow the match after the slice, e.g. s1
                // "the cat!" and s0 "cat" insert "!" seven places after the insert position.
                int matchEnd = existingIndexCorrespondingToStr1Start + s0.length();
                if (matchEnd < s1.length()) {
                    mHistory.insert(insertPositionInBuffer + matchEnd, s1, matchEnd, s1.length());
                }
            }
        }

        // The composing region is out of range of the history, so rebuild it
        // from the selection and the current word
        if (!isComposingRegionValid()) {
            // The composing end comes from the clamped selection end and the start sits one
            // current-word length before it, e.g. selection end 8 with current word "cat" gives
            // [5, 8).
            mComposingEnd = input.getSelectionEnd();
            mComposingStart = mComposingEnd - input.getCurrentWord().length();
        }

        // Track the earliest editor offset that the history buffer covers
        mHistoryOffset = Math.min(mHistoryOffset, input.startOffset);

        String.format("alignTo():(offset: %d) %s -> %s [%d, %d]", mHistoryOffset, s0, s1,
                mComposingStart, mComposingEnd);
    }

    /**
     * Commits with cursor position 1 whatever the completion, and always returns true.
     */
    @Override
    public boolean commitCompletion(CompletionInfo completions,
            TouchTypeExtractedText extractedText) {
        // As far as our history model is concerned, when a completion is
        // committed, it behaves in a similar way to a committed
        // character.
        commitText(completions.getText(), 1, extractedText);
        return true;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition,
            TouchTypeExtractedText extractedText) {
        // Backspace becomes a one-character deletion to the left. Other text is composed and then
        // finished, so it stays in the buffer and the composing region collapses to an empty
        // region at its end.
        if (text == "\b") {
            deleteSurroundingText(1, 0, extractedText);
        } else {
            setComposingText(text, newCursorPosition, extractedText);
            finishComposingText(newCursorPosition);
        }

        return true;
    }

    @Override
    public boolean deleteSurroundingText(int leftLength, int rightLength,
            TouchTypeExtractedText extractedText) {
        // Realigns the buffer with the editor before anything is deleted.
        alignTo(extractedText);

        /*
         * Nothing to delete when the edit buffer is empty.
         */
        if (!TextUtils.isEmpty(mHistory.toString())) {

            // The selectionEnd of the extracted text may be larger than the
            // text length, so bounds-check it before using it.

            TouchTypeExtractedText input = boundsCheckedExtractedText(extractedText);

            // The selection end counts from the extracted text's start; the buffer starts at the
            // history offset.
            int cursor = Math.min(mHistory.length(),
                    input.getSelectionEnd() + input.startOffset - mHistoryOffset);
            // Removes leftLength characters before the cursor and rightLength after it, e.g.
            // cursor 5, left 2 and right 0 remove buffer[3, 5); the range stops at the buffer's
            // ends.
            mHistory.delete(Math.max(0, cursor - leftLength),
                    Math.min(mHistory.length(), cursor + rightLength));

            // Move the composing end back by the deleted length, keeping the
            // start no later than the end
            mComposingEnd -= leftLength;
            if (mComposingStart > mComposingEnd) {
                mComposingStart = mComposingEnd;
            }
        }

        return true;
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        // Nothing to track here.
        return true;
    }

    @Override
    public boolean finishComposingText(int newCursorPosition) {
        // By setting the composing start equal to the composing end, we
        // assert at this point that the composed text has finished
        // changing, so the composing region is empty.
        mComposingStart = mComposingEnd;

        mPredictionsChangedFlag = true;

        return true;
    }

    /**
     * Returns null for every monitor value.
     */
    @Override
    public TouchTypeExtractedText getTouchTypeExtractedText(boolean monitor) {
        return null;
    }

    /**
     * The key event itself is not applied to the buffer; only the extracted text passed with it is
     * used to realign.
     */
    @Override
    public boolean sendKeyEvent(KeyEvent keyEvent,
            TouchTypeExtractedText extractedText) {

        alignTo(extractedText);

        return true;
    }

    @Override
    public boolean setComposingRegion(int start, int end,
            TouchTypeExtractedText extractedText) {
        alignTo(extractedText);

        // No bounds check is made here; a pair outside the buffer fails isComposingRegionValid and
        // is rebuilt on the next alignTo.
        mComposingStart = start;
        mComposingEnd = end;

        return true;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition,
            TouchTypeExtractedText extractedText) {

        alignTo(extractedText);

        // existing is the current composing text. The branches below change only what differs from
        // it, so markers on the unchanged leading characters survive.
        CharSequence existing = mHistory.subSequence(mComposingStart,
                mComposingEnd);
        // Extension case: composing "ca" with new text "cat" inserts only "t" at the old composing
        // end.
        if (text.toString().startsWith(existing.toString())) {
            CharSequence subText = text.subSequence(existing.length(),
                    text.length());
            mHistory.insert(mComposingEnd, subText);

            /*
             * Add a marker to the buffer that records the key press (touch
             * location) associated with this character
             */
            if (mInputModellingEnabled && subText.length() == 1
                    && mInputModel.containsChar(subText.charAt(0))) {
                // The zero-length span is set at the old mComposingEnd, which is the index of the
                // character just inserted and where touchLocationAt looks it up. Only
                // single-character extensions get a marker.
                HistorySpanMarker marker = new HistorySpanMarker(
                        mKeyboardState.getShiftState(),
                        mLocator.getLastTouchPoint(), mInputModel
                                .getModelId());
                mHistory.setSpan(marker, mComposingEnd, mComposingEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        } else if (existing.toString().startsWith(text.toString())) {
            // Truncation case: composing "cats" with new text "cat" deletes from start + 3 to the
            // old end.
            mHistory.delete(mComposingStart + text.length(), mComposingEnd);
        } else {
            // Otherwise the whole composing region is swapped for the new text.
            mHistory.replace(mComposingStart, mComposingEnd, text);
        }
        // In every branch the region ends up covering exactly the new text, e.g. start 5 and "cat"
        // give end 8.
        mComposingEnd = mComposingStart + text.length();

        return true;
    }

    @Override
    public boolean setSelection(int start, int end,
            TouchTypeExtractedText extractedText) {
        alignTo(extractedText);

        // Collapses the composing region to an empty region at the selection end; the selection
        // start is ignored.
        mComposingStart = end;
        mComposingEnd = end;

        return true;
    }

    @Override
    public void resetHistory(TouchTypeExtractedText etRaw) {

        /*
         * Replace the history with the extracted text, with the composing
         * region covering the current word before the selection end.
         */

        TouchTypeExtractedText input = boundsCheckedExtractedText(etRaw);

        // The old buffer and its markers are dropped.
        mHistory = new SpannableStringBuilder(input.text);
        mComposingEnd = input.getSelectionEnd();
        mComposingStart = mComposingEnd - input.getCurrentWord().length();
        // Buffer index 0 now corresponds to this editor offset.
        mHistoryOffset = input.startOffset;
    }

    /**
     * Begin-end batch edit methods
     */

    private int getHashCodeForTextBeforeCursor() {

        // Position in the history buffer corresponding to mComposingEnd
        int position = 0;

        // A negative composing end hashes the empty prefix, and an end past the buffer is clamped
        // to its length.
        if (mComposingEnd >= 0) {
            position = Math.min(mComposingEnd, mHistory.length());
        }

        CharSequence textWithoutComposingRegion = mHistory.toString()
                .subSequence(0, position);
        // endBatchEdit compares this hash with the value taken in beginBatchEdit.
        return textWithoutComposingRegion.hashCode();
    }

    @Override
    public boolean beginBatchEdit(boolean enableInputModel) {
        // Markers are recorded only between this call and endBatchEdit, and only when
        // enableInputModel is true.
        mInputModellingEnabled = enableInputModel;
        mHashCodeCache = getHashCodeForTextBeforeCursor();
        mPredictionsChangedFlag = false;
        return true;
    }

    @Override
    public boolean endBatchEdit() {

        // Unset the flag to ensure no input modelling touch locations are
        // recorded outside of the batch edit
        mInputModellingEnabled = false;

        // Because the hashed prefix runs up to the composing end, typing into the current word
        // changes it too and triggers an update.
        if (mHashCodeCache != getHashCodeForTextBeforeCursor()
                || mPredictionsChangedFlag) {
            /*
             * The text before the cursor changed or composing finished, so
             * the candidates need updating.
             */
            mListenerManager.notifyCandidateUpdateListeners(false);
        }

        return true;
    }

    /**
     * Immutable record attached as a zero-length span at the buffer index of a typed character. It
     * is a non-static inner class, so each marker also refers to the enclosing history.
     */
    private class HistorySpanMarker {
        public final TouchTypeSoftKeyboard.ShiftState mShiftState;
        public final Point mTouchPoint;
        public final int mModelId;

        public HistorySpanMarker(TouchTypeSoftKeyboard.ShiftState mShiftState, Point mTouchPoint, int mModelId) {
            this.mShiftState = mShiftState;
            this.mTouchPoint = mTouchPoint;
            this.mModelId = mModelId;
        }
    }

}
