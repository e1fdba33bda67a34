/*
 * Test helper shared by the plugin and HCE service tests. Its constructor must run first: it
 * starts the activity, takes the bridge object from the web view and runs the gap_init prompt
 * handshake to learn the bridge secret that every later exec and retrieveJsMessages call must
 * pass.
 */
package com.tortaro.cordova.hce;

import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.tortaro.MainActivity;
import com.tortaro.common.Bytes;
import com.tortaro.common.Utils;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

/**
 * Starts MainActivity and calls its bridge the way the web page's cordova.js does.
 */
class WebPage {
    final MainActivity activity;
    private final ExposedJsApi api;
    /**
     * Bridge secret from the gap_init prompt; the bridge refuses calls carrying any other value.
     */
    private final int secret;

    WebPage() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        api = (ExposedJsApi) Shadows.shadowOf(webView).getJavascriptInterface("_cordovaNative");
        // A one-slot array lets the lambda hand back the prompt's answer, which the chrome client
        // delivers by confirming the result.
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        webView.getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", result);
        secret = Integer.parseInt(answer[0]);
    }

    /** Returns the messages the bridge answers at once, e.g. "11 S01 id sOK". */
    String exec(String action, String callbackId, String argsJson) throws Exception {
        return api.exec(secret, "NemaURPlugin", action, callbackId, argsJson);
    }

    String retrieveJsMessages() throws Exception {
        // false tells the bridge this poll does not come from an online event.
        return api.retrieveJsMessages(secret, false);
    }

    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /** A key as the web page sends it: prefix 1 for odd Y, 0 for even, then the 32-byte X. */
    static String publicKeyBase64(KeyPair keyPair) {
        ECPublicKey key = (ECPublicKey) keyPair.getPublic();
        byte prefix = (byte) (key.getW().getAffineY().testBit(0) ? 1 : 0);
        // 1 prefix byte plus 32 X bytes is 33 bytes, or 44 Base64 characters.
        return Base64.getEncoder().encodeToString(Bytes.concat(new byte[]{prefix}, Utils.getCompressedPublicKey(key)));
    }
}
