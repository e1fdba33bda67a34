/*
 * Cordova plugin that lets the page read and write the NFC message and public key kept in
 * AccountStorage, and register listeners for NFC taps. The PreferenceEnum names are the same keys
 * NemaURHostApduService reads when it builds its flow, and that service's onDeactivated calls
 * triggerEvent, which reaches the listeners of whichever instance last ran execute.
 */
package com.tortaro.cordova.hce;

import android.content.Context;
import android.util.Log;

import com.tortaro.common.Utils;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class NemaURPlugin extends CordovaPlugin {
    private static final boolean METHOD_NOT_FOUND = false;
    private static final String TAG = "NemaURPlugin";
    /**
     * Set by every execute call, so the plugin of the page that called last hears the
     * taps. Before that, triggerEvent does nothing.
     */
    protected static NemaURPlugin instance;
    /**
     * Callbacks from addEventListener, each kept open so it can receive later tap events.
     */
    private ArrayList<CallbackContext> eventListeners = new ArrayList<CallbackContext>();

    protected Context getContext() {
        return cordova.getActivity().getApplicationContext();
    }

    public String getNfcMessage() {
        return AccountStorage.get(getContext(), PreferenceEnum.NfcMessage.toString());
    }

    public void setNfcMessage(String nfcMessage) {
        AccountStorage.set(getContext(), PreferenceEnum.NfcMessage.toString(), nfcMessage);
    }

    public String getNfcPublicKey() {
        return AccountStorage.get(getContext(), PreferenceEnum.NfcPublicKey.toString());
    }

    /**
     * Parsing first means a value that does not decode throws here and the stored key is left
     * unchanged.
     */
    public void setNfcPublicKey(String base64EncodedWithPrefix) throws
            NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        // to check for errors.
        Utils.getPublicKeyFromBase64(base64EncodedWithPrefix);
        AccountStorage.set(getContext(), PreferenceEnum.NfcPublicKey.toString(), base64EncodedWithPrefix);
    }

    /**
     * Every call makes this the instance that triggerEvent uses; args.getString can throw
     * JSONException straight to the caller.
     */
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        instance = this;

        Log.d(TAG,action);

        PluginResult result = null;

        // Action names must match ActionEnum constants exactly because valueOf is case-sensitive;
        // an unknown name returns false before any action runs.
        try {
            ActionEnum.valueOf(action);
        } catch (IllegalArgumentException e) {
            return METHOD_NOT_FOUND;
        }

        switch(ActionEnum.valueOf(action)) {
            case getNfcMessage:
                result = new PluginResult(PluginResult.Status.OK, this.getNfcMessage());
                break;

            case setNfcMessage:
                this.setNfcMessage(args.getString(0));
                result = new PluginResult(PluginResult.Status.OK);
                break;

            case getNfcPublicKey:
                result = new PluginResult(PluginResult.Status.OK, this.getNfcPublicKey());
                break;

            // Unlike setNfcMessage, a value that fails to parse is reported to the page as ERROR
            // instead of being thrown.
            case setNfcPublicKey:
                try {
                    this.setNfcPublicKey(args.getString(0));
                    result = new PluginResult(PluginResult.Status.OK);
                } catch (Exception e) {
                    result = new PluginResult(PluginResult.Status.ERROR);
                }
                break;

            case addEventListener:
                // keepCallback keeps the callback open so triggerEvent can send to it repeatedly.
                // Listeners are removed when the page reloads (onReset).
                eventListeners.add(callbackContext);
                result = new PluginResult(PluginResult.Status.NO_RESULT);
                result.setKeepCallback(true);
                break;
        }

        if (result != null) {
            callbackContext.sendPluginResult(result);
            return true;
        } else {
            return METHOD_NOT_FOUND;
        }
    }

    @Override
    public void onReset() {
        // The reloaded page can no longer receive the old callbacks.
        eventListeners.clear();
    }

    /**
     * Sends an OK result carrying the string "placeholder" to each listener of the current
     * instance, in the order they were added.
     */
    static public void triggerEvent() {
        if (instance != null) {
            for (CallbackContext listener : instance.eventListeners) {
                listener.sendPluginResult(new PluginResult(PluginResult.Status.OK,"placeholder"));
            }
        }
    }

    /**
     * Constant names double as the AccountStorage keys through toString.
     */
    public enum PreferenceEnum {
        NfcMessage,
        NfcPublicKey
    }

    public enum ActionEnum {
        getNfcMessage,
        setNfcMessage,
        getNfcPublicKey,
        setNfcPublicKey,
        addEventListener
    }
}
