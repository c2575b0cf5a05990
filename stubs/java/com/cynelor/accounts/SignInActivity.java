/*
 * Stand-in for the account app's sign-in, which is not rebuilt here: it signs in to the source
 * named by the "service" extra, as the account of the setting "signin_account" (default "user"),
 * and returns RESULT_OK with the personalization server's request parameters in the "params" extra.
 */
package com.cynelor.accounts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class SignInActivity extends Activity {

    public static final String EXTRA_SERVICE = "service";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = PreferenceManager.getDefaultSharedPreferences(this).getString("signin_account", "user");
        setResult(RESULT_OK, new Intent().putExtra("params", "account=" + Uri.encode(account)));
        finish();
    }
}
