/*
 * Shows the EULA text from an app asset in a web view and reports the user's choice back to the
 * activity that started it. onCreate sets the layout, loads the text through setWebviewData, which
 * fills in the product name and escapes it for loadData, then wires accept to RESULT_OK and
 * dismiss to RESULT_CANCELED, each finishing the activity. When started with the view action, only
 * a close button is offered.
 */
package com.cynelor.installer;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.cynelor.R;
import com.zenrilia.service.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Activity class for displaying, accepting and exiting from our EULA display 
 */
public class InstallerEula extends RoboActivity  {

    private static final String TAG = "InstallerEula";

    @InjectView(R.id.webview)
    private ScrollerAwareWebView mWebview;

    @InjectView(R.id.accept)
    private Button mAcceptButton;

    @InjectView(R.id.dismiss)
    private Button mDismissButton;

    @InjectResource(R.string.product_name)
    private String productName;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.eula);
        // Runs after setContentView because the injected views, including the web view, only exist
        // once the layout is set.
        setWebviewData();

        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSuccess();
            }
        });

        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitFail();
            }
        });

        //If we're in "view" mode, hide the accept button and rename the dismiss button
        String action = getIntent().getAction();
        // getAction returns null for an intent with no action, hence the check; any other action
        // keeps both buttons so the caller gets an accept or cancel result.
        if(action != null && action.contentEquals(Intent.ACTION_VIEW)) {
            mAcceptButton.setVisibility(View.GONE);
            mDismissButton.setText(R.string.installer_eula_close);
        }
    }

    /**
     * Sets a "failed" exit code from the activity and finishes it
     */
    private void exitFail() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Sets a "success" exit code from the activity and finishes it
     */
    private void exitSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Sets up and loads our WebView with the EULA data, which is loaded
     * from the assets directory to obtain a String which is then parsed
     * and loaded into the view.
     */
    private void setWebviewData() {
        AssetManager am = getResources().getAssets();
        // Stays null when the asset cannot be read, in which case the web view is left blank and
        // the buttons still work.
        String content = null;
        try (InputStream in = am.open("eula.txt")) {
            // Get the contents of the EULA.
            content = IOUtils.toString(in);
        } catch (IOException e) {
            LogUtil.e(TAG, "Could not load EULA!");
        }

        // Formatting must come before escaping: the asset's format specifiers take productName,
        // and escaping first would turn every '%' into "%25", so the specifiers would never be
        // filled.
        if (content != null) {
            // Set the product name in the EULA.
            content = String.format(content, productName);               
            // Escape characters that loadData would otherwise misinterpret.
            mWebview.loadData(escapeWebViewContent(content), "text/html", "utf-8");
        }
    }

/**
 * Escape content for Android WebView.loadData.
 * Replaces '%', '?', ''', and '#' with their URL-code equivalent. 
 *
 * @param html the content to escape, must not be null
 * @return an escaped version of the passed-in content
 */
private static final String escapeWebViewContent(String html) {
     // Capacity is the unescaped length; each escaped character adds two more, so the builder
     // grows as needed, e.g. "50% off?" becomes "50%25 off%3f".
     StringBuilder buf = new StringBuilder(html.length());
     for (char c : html.toCharArray()) {
         switch(c) {
         case '%': buf.append("%25"); break;
         case '?': buf.append("%3f"); break;
         case '\'':buf.append("%27"); break;
         case '#': buf.append("%23"); break;
         default:  buf.append(c); break;
         }
     }
     return buf.toString();
}

}
