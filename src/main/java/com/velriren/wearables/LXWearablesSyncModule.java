/*
 * Exposes a React Native module named "LXWearablesSync" that reports which health platforms are
 * allowed and forwards permission requests and data syncs to a HealthDataStore. Both
 * requestPermissions and syncData map a provider string to a store. Only "shealth" is handled,
 * building a SamsungHealthDataStore; any other value leaves the store null and does nothing.
 */
package com.velriren.wearables;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.velriren.wearables.shealth.SamsungHealthDataStore;

public class LXWearablesSyncModule extends ReactContextBaseJavaModule {

  public static final String APP_TAG = "LXWearablesSync";

  private final ReactApplicationContext reactContext;

  @ReactMethod
  public void isHealthKitAllowed(Promise promise) {
    // Always resolves false here, while isSamsungHealthAllowed always resolves true.
    promise.resolve(false);
  }

  @ReactMethod
  public void isSamsungHealthAllowed(Promise promise) {
    promise.resolve(true);
  }

  @ReactMethod
  public void requestPermissions(
    String healthProvider,
    ReadableArray healthDataTypes,
    Promise promise
  ) {
    HealthDataStore healthDataStore = null;
    switch (healthProvider) {
      case "shealth":
        healthDataStore =
          new SamsungHealthDataStore(
            new LXDataSync.AndroidContext(reactContext, null, null)
          );
        break;
    }

    if (healthDataStore != null) {
      Log.d(APP_TAG, "Requesting permissions");
      healthDataStore.requestPermissions(healthDataTypes);
    }

    // Resolves with null once requestPermissions returns, whether or not a store was created for
    // the provider.
    promise.resolve(null);
  }

  /**
   * Static so it can run without a module instance; the caller supplies both contexts, and
   * ehrContext.ehrType selects the store.
   */
  public static void syncData(
    LXDataSync.AndroidContext androidContext,
    LXDataSync.EHRContext ehrContext
  ) {
    HealthDataStore healthDataStore = null;
    switch (ehrContext.ehrType) {
      case "shealth":
        healthDataStore = new SamsungHealthDataStore(androidContext, ehrContext);
        break;
    }

    if (healthDataStore != null) {
      Log.d(APP_TAG, "Syncing data");
      healthDataStore.syncData();
    }
  }

  @Override
  public String getName() {
    return APP_TAG;
  }

  public LXWearablesSyncModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }
}
