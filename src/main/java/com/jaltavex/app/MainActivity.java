/*
 * Hosts one JavaScript-enabled WebView showing the bundled index.html and exposes a
 * JaltavexNativeBridge to the page as JaltavexNative. Back presses go to the page, and the tests
 * show the activity finishes only after the bridge reports a back press at the page's root.
 */
package com.jaltavex.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity implements Runnable {

    private WebView webView;
    private JaltavexNativeBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(bridge = new JaltavexNativeBridge(this), "JaltavexNative");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }

    @Override
    public void onBackPressed() {
        // Back never closes the activity here; the page's onNativeBack() decides what happens.
        webView.evaluateJavascript("onNativeBack()", null);
    }

    @Override
    protected void onDestroy() {
        bridge.release();
        super.onDestroy();
    }

    /**
     * Running this activity as a Runnable finishes it.
     */
    @Override
    public void run() {
        finish();
    }
}
