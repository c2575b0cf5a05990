package com.cynelor.keyboard.inputeventmodel.handlers;

import com.cynelor.keyboard.inputeventmodel.InputConnectionProxy;
import com.cynelor.keyboard.inputeventmodel.events.InputEvent;

/**
 * Applies one kind of input event to the editor through the input connection proxy.
 */
public interface InputEventHandlerInternal {

    void handleInput(InputConnectionProxy ic, InputEvent e) throws UnhandledInputEventException;
}
