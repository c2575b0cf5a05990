/*
 * Stand-in for the prediction engine (an outside native library that can't be had here): a word
 * model built from the language packs' word lists and a user model of the words that the user
 * wrote. It completes the word being typed from the known words, the user's words and the more
 * frequent ones first, and splits run-together words ("thequ" as "the quick") where the start is
 * a whole word and the rest begins another.
 */
package com.zenrilia;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LanguageModel {

    private final Map<String, Double> mStatic = new HashMap<String, Double>();
    private final Map<String, Integer> mUser = new HashMap<String, Integer>();

    /** Adds a pack's words, most frequent first. */
    public synchronized void addStaticWords(List<String> words) {
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i).trim().toLowerCase(Locale.ROOT);
            if (word.length() > 0 && !mStatic.containsKey(word)) {
                mStatic.put(word, 1.0 / (i + 2));
            }
        }
    }

    public synchronized void clearStatic() {
        mStatic.clear();
    }

    /** Learns every word of a text into the user model. */
    public synchronized void learn(String text, Sequence.Type type) {
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}']+")) {
            if (word.length() > 0) {
                Integer count = mUser.get(word);
                mUser.put(word, count == null ? 1 : count + 1);
            }
        }
    }

    public synchronized int userWordCount() {
        return mUser.size();
    }

    public synchronized void clearUser() {
        mUser.clear();
    }

    public synchronized void saveUser(File file) throws IOException {
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, Integer> e : mUser.entrySet()) {
            lines.add(e.getKey() + "\t" + e.getValue());
        }
        Collections.sort(lines);
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    public synchronized void loadUser(File file) throws IOException {
        mUser.clear();
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.split("\t");
                if (parts.length == 2) {
                    mUser.put(parts[0], Integer.parseInt(parts[1]));
                }
            }
        }
    }

    private double score(String word) {
        Integer user = mUser.get(word);
        Double known = mStatic.get(word);
        return (user == null ? 0 : user) + (known == null ? 0 : known);
    }

    private boolean isWord(String word) {
        return mUser.containsKey(word) || mStatic.containsKey(word);
    }

    private List<String> complete(String prefix, int max) {
        List<String> words = new ArrayList<String>();
        for (String word : mUser.keySet()) {
            if (word.startsWith(prefix)) words.add(word);
        }
        for (String word : mStatic.keySet()) {
            if (word.startsWith(prefix) && !mUser.containsKey(word)) words.add(word);
        }
        Collections.sort(words, (a, b) -> {
            int c = Double.compare(score(b), score(a));
            return c != 0 ? c : a.compareTo(b);
        });
        return words.subList(0, Math.min(max, words.size()));
    }

    private static String matchCase(String verbatim, String word) {
        if (verbatim.length() > 0 && Character.isUpperCase(verbatim.charAt(0))) {
            return Character.toUpperCase(word.charAt(0)) + word.substring(1);
        }
        return word;
    }

    /** Predictions for the word being typed, best first; at most max of them. */
    public synchronized List<Prediction> predict(String verbatim, int max) {
        String lower = verbatim.toLowerCase(Locale.ROOT);
        List<Prediction> predictions = new ArrayList<Prediction>();
        int length = verbatim.length();
        for (String word : complete(lower, max)) {
            predictions.add(new Prediction(Arrays.asList(matchCase(verbatim, word)),
                    new Integer[] { length }, score(word)));
        }
        for (int split = length - 1; predictions.isEmpty() && split > 0; split--) {
            String head = lower.substring(0, split);
            List<String> tail = complete(lower.substring(split), 1);
            if (isWord(head) && !tail.isEmpty()) {
                predictions.add(new Prediction(Arrays.asList(matchCase(verbatim, head), tail.get(0)),
                        new Integer[] { split, length }, score(head) * score(tail.get(0))));
            }
        }
        return predictions;
    }
}
