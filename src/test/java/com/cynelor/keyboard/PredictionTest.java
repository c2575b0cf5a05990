/*
 * Tests of word prediction in the running keyboard. Each test first teaches the predictor a text
 * as a message start, then starts the keyboard, types, and checks the committed text and the usage
 * statistics.
 */
package com.cynelor.keyboard;

import static org.junit.Assert.assertEquals;

import com.cynelor.KeyboardHarness;
import com.cynelor.R;
import com.cynelor.preferences.TouchTypePreferences;
import com.cynelor.stats.TouchTypeStats;
import com.zenrilia.Sequence;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PredictionTest {

    private KeyboardHarness learned(String text) throws Exception {
        KeyboardHarness k = new KeyboardHarness();
        // The text is learned before start so the predictions exist when the keyboard first opens.
        k.fluency.getPredictor().batchAddToUserModel(text, Sequence.Type.MESSAGE_START);
        return k.start();
    }

    @Test
    public void runTogetherWordsAreSplitByAutoCommit() throws Exception {
        KeyboardHarness k = learned("the quick brown fox");
        // "thequick" has no space, but after learning "the quick" the keyboard commits "the "
        // itself. "quick" stays as the verbatim input, and one autocommit is counted.
        k.type("thequick");
        assertEquals("the quick", k.text());
        assertEquals("quick", k.service.getInputEventModel().getVerbatim());
        TouchTypeStats stats = TouchTypePreferences.getInstance(k.app).getTouchTypeStats();
        assertEquals(1, stats.getStatistic("stats_words_autocommitted"));
    }

    @Test
    public void topPredictionIsOfferedAndPicked() throws Exception {
        KeyboardHarness k = learned("brown");
        TouchTypeStats stats = TouchTypePreferences.getInstance(k.app).getTouchTypeStats();
        // The keystroke count is read before typing because the check is on the change. "bro" adds
        // 3, and clicking the prediction adds none.
        int keys = stats.getKeyStrokes();
        k.type("bro");
        Button prediction = (Button) k.inputView.findViewById(R.id.prediction);
        assertEquals("brown", prediction.getText().toString());
        prediction.performClick();
        assertEquals("brown ", k.text());
        assertEquals(keys + 3, stats.getKeyStrokes());
        // Picking the offered "brown" counts as one predicted and one corrected word, and commits
        // it followed by a space.
        assertEquals(1, stats.getWordsPredicted());
        assertEquals(1, stats.getWordsCorrected());
    }
}
