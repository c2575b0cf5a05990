/*
 * Stand-in for the prediction engine's Prediction type (the engine is an outside native library
 * that can't be had here). A prediction is one or more terms; its term breaks are the offsets in
 * the verbatim at which each term ends, so "thequ" predicted as "the quick" has breaks 3 and 5.
 */
package com.zenrilia;

import java.util.Arrays;
import java.util.List;

public final class Prediction {

    private final List<String> mTerms;
    private final Integer[] mTermBreaks;
    private final double mProbability;

    public Prediction(List<String> terms, Integer[] termBreaks, double probability) {
        mTerms = terms;
        mTermBreaks = termBreaks;
        mProbability = probability;
    }

    public String get(int index) {
        return mTerms.get(index);
    }

    public int size() {
        return mTerms.size();
    }

    public Integer[] getTermBreaks() {
        return mTermBreaks;
    }

    public double getProbability() {
        return mProbability;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (String term : mTerms) {
            b.append(b.length() == 0 ? "" : " ").append(term);
        }
        return b.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Prediction && mTerms.equals(((Prediction) o).mTerms)
                && Arrays.equals(mTermBreaks, ((Prediction) o).mTermBreaks);
    }

    @Override
    public int hashCode() {
        return mTerms.hashCode();
    }
}
