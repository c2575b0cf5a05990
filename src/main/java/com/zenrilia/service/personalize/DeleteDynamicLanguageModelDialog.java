package com.zenrilia.service.personalize;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * "Delete language data": once confirmed, clears what the user model learned.
 */
@SuppressWarnings("deprecation")
public class DeleteDynamicLanguageModelDialog extends DialogPreference {

    private PersonalizationPreferenceConfiguration mConfiguration;

    public DeleteDynamicLanguageModelDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setConfiguration(PersonalizationPreferenceConfiguration configuration) {
        mConfiguration = configuration;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            mConfiguration.clearUserModel();
        }
    }
}
