// Plain stand-in for the Capacitor Firebase Analytics plugin: the analytics service is not rebuilt
// here. MainActivity registers it with the bridge and calls nothing on it.
package com.getcapacitor.community.firebaseanalytics;

import com.getcapacitor.Plugin;

/**
 * No methods in this stub, unlike the real plugin, which offers analytics calls to the page.
 */
public class FirebaseAnalytics extends Plugin {
}
