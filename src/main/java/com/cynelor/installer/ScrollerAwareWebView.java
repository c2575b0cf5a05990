/*
 * The web view that shows the EULA text in InstallerEula's layout.
 */
package com.cynelor.installer;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ScrollerAwareWebView extends WebView {

    public ScrollerAwareWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
