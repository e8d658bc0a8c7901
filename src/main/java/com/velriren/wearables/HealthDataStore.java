package com.velriren.wearables;

import com.facebook.react.bridge.ReadableArray;

/**
 * A health provider's data store, as LXWearablesSyncModule uses it.
 */
public interface HealthDataStore {
  /**
   * Asks the person to allow reading each of these data types.
   */
  void requestPermissions(ReadableArray dataTypes);

  /**
   * Hands the records of the permitted data types on to the sync's listener.
   */
  void syncData();
}
