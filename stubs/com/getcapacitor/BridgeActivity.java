// Stand-in for Capacitor's BridgeActivity: Capacitor's Android core needs Google-only artifacts and
// cannot be built here. It holds only what MainActivity calls and does the bridge's work in small
// with Apache Cordova's own classes: the plugins of res/xml/config.xml on a Cordova web view.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;

import java.util.List;

public class BridgeActivity extends Activity {
    protected void init(Bundle savedInstanceState, List<Class<? extends Plugin>> plugins) {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        CordovaInterfaceImpl cordovaInterface = new CordovaInterfaceImpl(this);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(this, parser.getPreferences()));
        webView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());
        cordovaInterface.onCordovaInit(webView.getPluginManager());
        setContentView(webView.getView());
        for (Class<? extends Plugin> plugin : plugins) {
            try {
                // Each plugin is only constructed and dropped in this stub, whereas Capacitor
                // registers these classes with its bridge for the web page.
                plugin.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Failed to create plugin " + plugin.getName(), e);
            }
        }
    }
}
