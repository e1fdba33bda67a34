/*
 * Starts the Capacitor bridge and registers the FirebaseAnalytics plugin with it when the activity
 * is created, by passing the plugin class list to init.
 */
package com.tortaro;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.community.firebaseanalytics.FirebaseAnalytics;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {
      {
          add(FirebaseAnalytics.class);
      }
    });
  }
}
