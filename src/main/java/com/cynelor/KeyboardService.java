package com.cynelor;

import com.cynelor.keyboard.service.TouchTypeSoftKeyboard;

/**
 * The keyboard service that the device-specific services extend.
 */
public class KeyboardService extends TouchTypeSoftKeyboard {
}
