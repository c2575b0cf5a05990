/*
 * Stand-in for the prediction engine's Sequence type (the engine is an outside native library
 * that can't be had here): only the sequence types that the app passes are defined.
 */
package com.zenrilia;

public final class Sequence {

    public enum Type { NORMAL, MESSAGE_START }

    private Sequence() {
    }
}
