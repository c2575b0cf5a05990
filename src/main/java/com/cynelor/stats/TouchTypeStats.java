/*
 * Holds in-memory int counters for typing and app usage, plus a corrected-character count and an
 * installer progress value. The constructor restores nine counters and clamps negative inputs to
 * zero, while charsCorrected and installerProgress always start at zero. Increment methods add one
 * per event, and charactersEntered and charsCorrected add any amount. Getters expose the current
 * values, for example to StatsSenderJob.
 */
package com.cynelor.stats;

/**
 * Central data store for storing TouchType Statistics locally.
 *
 */
public final class TouchTypeStats {

    private static final String TAG = "TouchTypeStats";
    private static final boolean DEBUG = false;
    
    private int keyStrokes = 0;
    private int enteredCharacters = 0;
    private int backspacePresses = 0;
    private int swipeleftUses = 0;
    private int settingsOpens = 0;
    private int keyboardOpens = 0;
    private int predictionsOpens = 0;

    private int wordsPredicted = 0;
    private int wordsCompleted = 0;
    
    private int charsCorrected = 0;
    
    private int installerProgress = 0;

    private final java.util.Map<String, Integer> statistics = new java.util.HashMap<String, Integer>();
    
    public TouchTypeStats(int enteredCharacters, int keyStrokes,
                          int backspacePresses, int swipeleftUses,
                          int wordsPredicted, int wordsCompleted,
                          int settingsOpens, int keyboardOpens,
                          int predictionsOpens) {
        // floor(x, 0) returns x when x is positive and 0 otherwise, so -5 is stored as 0 and 12 as
        // 12.
        this.enteredCharacters = floor(enteredCharacters, 0);
        this.keyStrokes = floor(keyStrokes ,0);
        this.backspacePresses = floor(backspacePresses, 0);
        this.swipeleftUses = floor(swipeleftUses, 0);
        this.wordsPredicted = floor(wordsPredicted, 0);
        this.wordsCompleted = floor(wordsCompleted, 0);
        this.settingsOpens = floor(settingsOpens, 0);  
        this.keyboardOpens = floor(keyboardOpens, 0);
        this.predictionsOpens = floor(predictionsOpens, 0);
    }

    public int getKeyStrokes() {
        return keyStrokes;
    }
    
    public int getEnteredCharacters() {
        return enteredCharacters;
    }
    
    public int getBackspacePresses() {
        return backspacePresses;
    }
    
    public int getSwipeleftUses() {
        return swipeleftUses;
    }
    
    public int getWordsPredicted(){
        return wordsPredicted;
    }
    
    /**
     * Returns the wordsCompleted counter, the one that wordCompleted increments.
     */
    public int getWordsCorrected(){
        return wordsCompleted;
    }

    public int getSettingsOpens(){
        return settingsOpens;
    }
    
    public int getKeyboardOpens(){
        return keyboardOpens;
    }
    
    public int getPredictionsOpens(){
        return predictionsOpens;
    }
    
    public int getCharsCorrected(){
        return charsCorrected;
    }
    
    public int getInstallerProgress(){
        return installerProgress;
    }

    public void keyStroked() {
        // Counters are plain ints with no synchronization and no bound, so they wrap past
        // Integer.MAX_VALUE.
        keyStrokes += 1;
    }

    public void characterEntered() {
        enteredCharacters += 1;
    }
    /**
     * Sometimes we have to increase the character count
     * by more than one. This deals with that.
     * @param charactersLen
     */
    public void charactersEntered(int charactersLen) {
        // The amount is added unchecked: zero leaves the count unchanged and a negative value
        // lowers it.
        enteredCharacters += charactersLen;
    }

    public void backspacePressed() {
        backspacePresses += 1;
    }

    public void swipeleftUsed() {
        swipeleftUses += 1;
    }
    
    public void wordPredicted() {
        wordsPredicted += 1;
    }
    
    public void wordCompleted() {
        wordsCompleted += 1;
    }
    
    public void settingsOpened() {
        settingsOpens += 1;
    }
    
    public void keyboardOpened() {
        keyboardOpens += 1;
    }
    
    public void predictionsOpened() {
        predictionsOpens += 1;
    }
    
    public void charsCorrected(int charsCorrected) {
        this.charsCorrected += charsCorrected;
    }

    /** Counts the characters that differ between the verbatim and its correction. */
    public void charsCorrected(CharSequence verbatim, CharSequence correction) {
        int same = 0;
        while (same < verbatim.length() && same < correction.length() && verbatim.charAt(same) == correction.charAt(same)) same++;
        charsCorrected(Math.max(verbatim.length(), correction.length()) - same);
    }

    /** Adds one to a named statistic; stats_words_completed is the words-completed counter. */
    public void incrementStatistic(String key) {
        if ("stats_words_completed".equals(key)) wordCompleted();
        else statistics.put(key, getStatistic(key) + 1);
    }

    public int getStatistic(String key) {
        Integer value = statistics.get(key);
        return value == null ? 0 : value;
    }
    

    /**
     * Stored as given, with no clamping, unlike the constructor values.
     */
    public void setInstallerProgress(int progress) {
        this.installerProgress = progress;
    }

    /**
     * Returns the larger of the two arguments; the constructor passes 0 as the second one, so 0
     * acts as a lower bound. Trace for x = 3: 0 < 3, so 3 is returned.
     */
    private int floor(int value, int lowerBound) {
        return (lowerBound < value) ? value : lowerBound;
    }
}
