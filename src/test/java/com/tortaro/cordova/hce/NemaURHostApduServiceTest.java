/*
 * Drives NemaURHostApduService as a terminal would, one command APDU per call, after storing a
 * receiver key and a message through the plugin as the web page does. It checks that Android
 * routes the AID to the service, the fixed SELECT and READ RECORD answers, the empty answer
 * without a key, and that the encrypted answer opens only with the right key and pass identifier.
 */
package com.tortaro.cordova.hce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.cardemulation.ApduServiceInfo;
import android.nfc.cardemulation.HostApduService;

import com.tortaro.common.Bytes;
import com.tortaro.hce.NemaURPerformSecurityOperationResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.util.Collections;
import java.util.List;

import javax.crypto.AEADBadTagException;

@RunWith(RobolectricTestRunner.class)
public class NemaURHostApduServiceTest {
    private static final String AID = "A0000005960501000000000000005343";
    /**
     * CLA 00, INS A4, P1 04 selects by name, Lc 10 gives the 16-byte AID, and the trailing 00 is
     * Le.
     */
    private static final String SELECT = "00A4040010" + AID + "00";
    private static final String READ_RECORD = "00B2010C00";
    private static final String PERFORM_SECURITY_OPERATION = "802A8280";
    private static final String MESSAGE = "Pay 12.50 to TortaRo";

    private WebPage page;
    private KeyPair receiverKeyPair;

    @Before
    public void storeMessageAndKey() throws Exception {
        page = new WebPage();
        receiverKeyPair = WebPage.newKeyPair();
        page.exec("setNfcPublicKey", "cb1", "[\"" + WebPage.publicKeyBase64(receiverKeyPair) + "\"]");
        page.exec("setNfcMessage", "cb2", "[\"" + MESSAGE + "\"]");
    }

    private String tap(String apdu) {
        // A new service is built for every command, so answers cannot rely on fields of an earlier
        // instance, only on what the plugin stored.
        NemaURHostApduService service = Robolectric.buildService(NemaURHostApduService.class).create().get();
        return Bytes.toHex(service.processCommandApdu(Bytes.fromHex(apdu), null));
    }

    @Test
    public void androidBindsTheServiceForItsAid() throws Exception {
        PackageManager packageManager = page.activity.getPackageManager();
        List<ResolveInfo> services = packageManager.queryIntentServices(
                new Intent(HostApduService.SERVICE_INTERFACE).setPackage("com.tortaro"), PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        // Android's NFC service skips a service without this permission, then reads its AIDs so.
        assertEquals("android.permission.BIND_NFC_SERVICE", services.get(0).serviceInfo.permission);
        // Reads the service's AID metadata the way the NFC service does; true marks it as
        // host-based.
        ApduServiceInfo info = new ApduServiceInfo(packageManager, services.get(0), true);
        assertEquals(NemaURHostApduService.class.getName(), info.getComponent().getClassName());
        assertEquals(Collections.singletonList(AID), info.getAids());
    }

    @Test
    public void answersTheTerminalsCommands() {
        // 6F 1C wraps 28 bytes: 84 10 with the AID (18 bytes) and A5 08 holding DF8145 of length
        // 04 (10 bytes), then status 9000.
        assertEquals("6F1C8410A0000005960501000000000000005343A508DF814504010000009000", tap(SELECT));
        assertEquals("700CDF814000DF814100DF8144009000", tap(READ_RECORD));
        // A command it does not handle, here GET DATA, gets the two bytes 0000 rather than a
        // status word.
        assertEquals("0000", tap("00CA9F3600"));
    }

    @Test
    public void answersASecondTapToTheSameService() {
        NemaURHostApduService service = Robolectric.buildService(NemaURHostApduService.class).create().get();
        // Deactivation must leave the same instance able to answer the next tap.
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        assertEquals("700CDF814000DF814100DF8144009000",
                Bytes.toHex(service.processCommandApdu(Bytes.fromHex(READ_RECORD), null)));
    }

    @Test
    public void answersNothingWithoutAStoredKey() {
        // Storing null under the preference name the plugin uses removes the key for the service.
        AccountStorage.set(page.activity, NemaURPlugin.PreferenceEnum.NfcPublicKey.toString(), null);
        assertEquals("0000", tap(SELECT));
        assertEquals("0000", tap(PERFORM_SECURITY_OPERATION));
    }

    @Test
    public void terminalDecodesTheStoredMessage() throws Exception {
        byte[] answer = Bytes.fromHex(tap(PERFORM_SECURITY_OPERATION));
        // slice(-2, -1) takes the last two bytes, the status word.
        assertEquals("9000", Bytes.toHex(Bytes.slice(answer, -2, -1)));
        assertArrayEquals(Bytes.fromAscii(MESSAGE),
                new NemaURPerformSecurityOperationResponse("pass.com.tortaro.app", receiverKeyPair, answer).getMessage());
        // The pass identifier takes part in decryption, so a different one fails the
        // authentication tag check.
        assertThrows(AEADBadTagException.class,
                () -> new NemaURPerformSecurityOperationResponse("pass.com.other.app", receiverKeyPair, answer));
    }
}
