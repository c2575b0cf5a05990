package com.cynelor.swiftkey.phone.trial;

/**
 * Keyboard service for phones
 */
public class KeyboardService extends com.cynelor.KeyboardService {
}
