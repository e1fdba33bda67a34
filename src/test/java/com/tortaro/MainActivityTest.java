/*
 * Builds MainActivity through its full lifecycle under Robolectric and checks that its content
 * view holds a WebView carrying the Cordova bridge.
 */
package com.tortaro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeOnACordovaWebView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof WebView);
        // The bridge object is looked up under _cordovaNative, the name cordova.js calls on the
        // page.
        assertNotNull(Shadows.shadowOf((WebView) content.getChildAt(0)).getJavascriptInterface("_cordovaNative"));
    }
}
