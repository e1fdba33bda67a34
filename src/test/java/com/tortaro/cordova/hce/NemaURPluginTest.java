/*
 * Sends actions to NemaURPlugin through the real Cordova bridge and reads the encoded replies,
 * covering message and key storage, error replies, and the listener fired when a tap ends.
 */
package com.tortaro.cordova.hce;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NemaURPluginTest {
    private WebPage page;

    @Before
    public void startApp() {
        page = new WebPage();
    }

    @Test
    public void storesAndReadsTheNfcMessage() throws Exception {
        // Replies are Cordova-encoded after a length prefix, hence endsWith: S success, 0 no kept
        // callback, status 1 OK, callback id, then s marking a string payload.
        assertTrue(page.exec("setNfcMessage", "cb1", "[\"first\"]").endsWith("S01 cb1 sOK"));
        page.exec("setNfcMessage", "cb2", "[\"second\"]");
        assertTrue(page.exec("getNfcMessage", "cb3", "[]").endsWith("S01 cb3 ssecond"));
    }

    @Test
    public void missingArgumentAndUnknownActionAnswerCordovaErrors() throws Exception {
        // F08 and F07 carry PluginResult statuses 8 JSON_EXCEPTION and 7 INVALID_ACTION; F09 below
        // is 9 ERROR.
        assertTrue(page.exec("setNfcMessage", "cb1", "[]").endsWith("F08 cb1 sJSON error"));
        assertTrue(page.exec("removeNfcMessage", "cb2", "[]").endsWith("F07 cb2 sInvalid action"));
    }

    @Test
    public void storesOnlyAValidPublicKey() throws Exception {
        String key = WebPage.publicKeyBase64(WebPage.newKeyPair());
        assertTrue(page.exec("setNfcPublicKey", "cb1", "[\"" + key + "\"]").endsWith("S01 cb1 sOK"));
        assertTrue(page.exec("setNfcPublicKey", "cb2", "[\"not a key\"]").endsWith("F09 cb2 sError"));
        // The rejected key left the earlier valid one in place.
        assertTrue(page.exec("getNfcPublicKey", "cb3", "[]").endsWith("S01 cb3 s" + key));
    }

    @Test
    public void listenerHearsTheEndOfATap() throws Exception {
        // Null means nothing is answered at once; the callback stays pending until a tap ends.
        assertNull(page.exec("addEventListener", "cb1", "[]"));
        Robolectric.buildService(NemaURHostApduService.class).create().get().onDeactivated(0);
        assertTrue(page.retrieveJsMessages().endsWith("S01 cb1 splaceholder"));

        // The app is started again while its process lives: the new page's listener hears the next tap.
        WebPage relaunched = new WebPage();
        relaunched.exec("addEventListener", "cb2", "[]");
        Robolectric.buildService(NemaURHostApduService.class).create().get().onDeactivated(0);
        assertTrue(relaunched.retrieveJsMessages().endsWith("S01 cb2 splaceholder"));
    }
}
