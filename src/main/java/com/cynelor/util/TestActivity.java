/*
 * Shows a single plain-text EditText as the whole screen and dismisses the lock screen if input is
 * restricted. It publishes the most recent instance through a static field, and holds a map from
 * key codes to coordinate arrays that outside callers fill and read.
 */
package com.cynelor.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple test activity with editable text field. Use this activity to instrument off-screen
 * keyboards.
 */
public class TestActivity extends Activity {

    /**
     * Assigned in onCreate and never reset, so it is null until the first onCreate.
     */
    public static TestActivity instance = null;

    private EditText editText;
    private Map<Integer, int[]> keyCoordinates = new HashMap<Integer, int[]>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        // Disable lock screen
        KeyguardManager kgm = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
        if (kgm.inKeyguardRestrictedInputMode()) {
            kgm.newKeyguardLock(TestActivity.class.toString()).disableKeyguard();
        }

        editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        setContentView(editText);

    }

    public void clearKeyCoordinates() {
        keyCoordinates.clear();
    }

    public void setKeyCoordinates(int keyCode, int[] coordinates) {
        keyCoordinates.put(keyCode, coordinates);
    }

    public int[] getKeyCoordinates(int keyCode) {
        // Returns null for a key code that has no stored coordinates.
        return keyCoordinates.get(keyCode);
    }
}
