package com.zenrilia.service;

/**
 * Thrown when the predictor is asked for work before its language data is loaded.
 */
public class PredictorNotReadyException extends Exception {

    private static final long serialVersionUID = 1L;

    public PredictorNotReadyException() {
        super("Predictor not ready");
    }
}
