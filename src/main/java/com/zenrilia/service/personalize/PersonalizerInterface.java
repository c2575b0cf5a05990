package com.zenrilia.service.personalize;

/**
 * A source that personalization learns from.
 */
public interface PersonalizerInterface {

    int getServiceId();

    String getServiceName();

    /** Starts learning; params are the sign-in result of a remote source, null for SMS. */
    void startPersonalization(String params);
}
