package com.cynelor.swiftkey.phone.trial;

/**
 * Phone specific keyboard settings
 */
public class TouchTypeKeyboardSettings extends
    com.cynelor.TouchTypeKeyboardSettings {
}
