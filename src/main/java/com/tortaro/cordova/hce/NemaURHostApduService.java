package com.tortaro.cordova.hce;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import com.tortaro.common.Bytes;
import com.tortaro.common.Utils;
import com.tortaro.hce.NemaURFlow;

import java.security.interfaces.ECPublicKey;

public class NemaURHostApduService extends HostApduService {
    private static final String TAG = "NemaURHostApduService";
    protected NemaURFlow nemaURFlow;
    private static final byte[] UNKNOWN_COMMAND_SW = Bytes.fromHex("0000");

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG,"onCreate");
        // These literal keys must match the PreferenceEnum names that NemaURPlugin stores under.
        String message = AccountStorage.get(this, "NfcMessage");
        try {
            ECPublicKey eckey = Utils.getPublicKeyFromBase64(AccountStorage.get(this, "NfcPublicKey"));
            nemaURFlow = new NemaURFlow(eckey, Bytes.fromAscii(message));
        } catch (Exception e) {
            // A missing or unparsable stored key or message leaves no flow, so every APDU gets
            // UNKNOWN_COMMAND_SW.
            nemaURFlow = null;
        }
    }

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        // This is also the reply when the flow throws.
        byte[] response = UNKNOWN_COMMAND_SW;
        Log.i(TAG,"Received APDU: "+Bytes.toHex(apdu));

        if (nemaURFlow == null) {
            // A tap after onDeactivated: rebuild the flow from what is stored now.
            onCreate();
        }

        if (nemaURFlow != null) {
            try {
                response = nemaURFlow.processCommandApdu(apdu);
            } catch (Exception e) {
            }
        }

        Log.i(TAG,"Send APDU: "+Bytes.toHex(response));

        return response;
    }

    @Override
    public void onDeactivated(int reason) {
        Log.i(TAG,"onDeactivated");
        NemaURPlugin.triggerEvent();
        // The next tap's first APDU rebuilds the flow.
        nemaURFlow = null;
    }
}
