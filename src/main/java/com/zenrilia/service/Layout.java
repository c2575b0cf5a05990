/*
 * A keyboard layout that language packs name by id. Each id has one instance, so layouts can be
 * compared by reference; the name is the keyboard XML that draws it.
 */
package com.zenrilia.service;

import android.content.Context;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class Layout {

    private static final String LATIN = "abcdefghijklmnopqrstuvwxyz";

    private static final Layout[] LAYOUTS = {
        null,
        new Layout(1, "qwerty", LATIN),
        new Layout(2, "azerty", LATIN),
    };

    private final int mId;
    private final String mName;
    private final Set<Character> mCharacters = new HashSet<Character>();

    private Layout(int id, String name, String characters) {
        mId = id;
        mName = name;
        for (char c : characters.toCharArray()) {
            mCharacters.add(c);
        }
    }

    /** @return the layout with this id, or the Latin layout (1) for an unknown id */
    public static Layout get(int id) {
        return id > 0 && id < LAYOUTS.length ? LAYOUTS[id] : LAYOUTS[1];
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /** True when this layout has every character of the other one. */
    public boolean isSupersetOf(Layout other) {
        return mCharacters.containsAll(other.mCharacters);
    }

    public String toString(Context context) {
        return mName.toUpperCase(Locale.ROOT);
    }
}
