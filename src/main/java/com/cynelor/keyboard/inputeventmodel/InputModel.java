package com.cynelor.keyboard.inputeventmodel;

import android.inputmethodservice.Keyboard;

/**
 * Defines an interface for a component providing access to touch locations
 * 
 */
public interface InputModel {

    /**
     * Inform an InputModel when the keyboard changes to a different keyboard
     * model
     */
    void onKeyboardVisible(Keyboard keyboard);

    /**
     * Informs the InputModel when the keyboard is hidden
     */
    void onKeyboardHidden();

    /**
     * @return a unique identifier for this InputModel that can be used to
     *         access the input modelling data it provides.
     */
    Integer getModelId();

    /**
     * Tells us whether this InputModel provides input modelling data for a
     * particular character
     */
    boolean containsChar(Character character);

}
