/*
 * Robolectric tests for MainActivity. They check that the page is loaded with the bridge attached,
 * and that a back press is forwarded to the page. The activity is expected to finish only after
 * the bridge reports the page's root and the main looper runs.
 */
package com.jaltavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The content frame's first child is the WebView passed to setContentView;
     * JaltavexNativeBridgeTest uses this helper too.
     */
    static WebView webViewOf(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startShowsThePageWithTheBridge() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = webViewOf(activity);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("JaltavexNative") instanceof JaltavexNativeBridge);
        // open throws if index.html is not packaged as an asset.
        activity.getAssets().open("index.html").close();
    }

    @Test
    public void backGoesToThePageAndItsRootClosesTheApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = webViewOf(activity);
        activity.onBackPressed();
        assertEquals("onNativeBack()", shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
        ((JaltavexNativeBridge) shadowOf(webView).getJavascriptInterface("JaltavexNative")).onBackPressedAtRoot();
        // Finishing is checked only after the main looper runs its queued tasks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
