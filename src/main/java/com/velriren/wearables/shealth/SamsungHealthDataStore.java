/*
 * Asks Samsung Health for read permissions and syncs records from it. Each public call opens a
 * fresh connection through connect, and the work runs on the connected store only once Samsung
 * Health reports the connection. A sync checks which read keys are granted, reads each granted
 * type from the start time on, and flattens the rows into field maps for the listener. Permission
 * requests need only the AndroidContext; syncs also need the EHRContext and a listener.
 */
package com.velriren.wearables.shealth;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey;
import com.velriren.wearables.HealthDataStore;
import com.velriren.wearables.LXDataSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Samsung Health through Samsung's Health Data SDK.
 */
public class SamsungHealthDataStore implements HealthDataStore {

  private static final String TAG = "SamsungHealthDataStore";
  private static final String START_TIME = "start_time";

  private final LXDataSync.AndroidContext androidContext;
  private final LXDataSync.EHRContext ehrContext;

  public SamsungHealthDataStore(LXDataSync.AndroidContext androidContext) {
    this(androidContext, null);
  }

  public SamsungHealthDataStore(LXDataSync.AndroidContext androidContext, LXDataSync.EHRContext ehrContext) {
    this.androidContext = androidContext;
    this.ehrContext = ehrContext;
  }

  /**
   * Asks for read permission on Samsung's permission screen, over the current activity.
   */
  @Override
  public void requestPermissions(ReadableArray dataTypes) {
    // The bridge array is copied into a list so it can feed readKeys.
    List<String> types = new ArrayList<>();
    for (int i = 0; i < dataTypes.size(); i++) {
      types.add(dataTypes.getString(i));
    }
    // androidContext.context has to be a React context here, because the permission screen is
    // shown over its current activity.
    Activity activity = ((ReactContext) androidContext.context).getCurrentActivity();
    connect(store -> new HealthPermissionManager(store)
      .requestPermissions(readKeys(types), activity)
      .setResultListener(result -> Log.d(TAG, "Permissions: " + result.getResultMap())));
  }

  /**
   * Reads each permitted data type from the start time on.
   */
  @Override
  public void syncData() {
    connect(store -> {
      Map<PermissionKey, Boolean> permitted =
        new HealthPermissionManager(store).isPermissionAcquired(readKeys(ehrContext.dataTypes));
      HealthDataResolver resolver = new HealthDataResolver(store, androidContext.handler);
      for (String type : ehrContext.dataTypes) {
        // A type with no entry or a null answer in the map is skipped, just like a refused one.
        if (!Boolean.TRUE.equals(permitted.get(readKey(type)))) {
          Log.d(TAG, "Not permitted, skipped: " + type);
          continue;
        }
        // Only records whose start_time is at or after startTime pass: with startTime 20, a record
        // at 10 is dropped and one at 30 is read.
        HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
          .setDataType(type)
          .setFilter(HealthDataResolver.Filter.greaterThanEquals(START_TIME, ehrContext.startTime))
          .build();
        // Each granted type gets its own read, so the listener is called once per granted type.
        // The rows are copied into maps before the result is closed, so the listener's list stays
        // usable afterwards.
        resolver.read(request).setResultListener(result -> {
          androidContext.listener.onSynced(type, records(result.getResultCursor()));
          result.close();
        });
      }
    });
  }

  /**
   * Connects to Samsung Health, then hands the connected store to the task.
   */
  private void connect(Consumer<com.samsung.android.sdk.healthdata.HealthDataStore> task) {
    // The one-element array lets the connection listener reach the store object, which is still
    // being built when the listener is created.
    final com.samsung.android.sdk.healthdata.HealthDataStore[] store =
      new com.samsung.android.sdk.healthdata.HealthDataStore[1];
    store[0] = new com.samsung.android.sdk.healthdata.HealthDataStore(androidContext.context,
      new com.samsung.android.sdk.healthdata.HealthDataStore.ConnectionListener() {
        @Override
        public void onConnected() {
          task.accept(store[0]);
        }

        @Override
        public void onConnectionFailed(HealthConnectionErrorResult error) {
          // On a failed connection only a warning is logged and the task never runs, so there is
          // no permission prompt and no synced records.
          Log.w(TAG, "Samsung Health connection failed: " + error.getErrorCode());
        }

        @Override
        public void onDisconnected() {
        }
      });
    // connectService only starts the connection; the task runs later from onConnected.
    store[0].connectService();
  }

  private static PermissionKey readKey(String dataType) {
    return new PermissionKey(dataType, HealthPermissionManager.PermissionType.READ);
  }

  private static Set<PermissionKey> readKeys(List<String> dataTypes) {
    Set<PermissionKey> keys = new HashSet<>();
    for (String type : dataTypes) {
      keys.add(readKey(type));
    }
    return keys;
  }

  /**
   * Walks the cursor row by row and maps each column name to a Long, Double or String by its type.
   * Null and blob columns are left out, and an empty cursor gives an empty list.
   */
  private static List<Map<String, Object>> records(Cursor cursor) {
    List<Map<String, Object>> records = new ArrayList<>();
    while (cursor.moveToNext()) {
      Map<String, Object> fields = new HashMap<>();
      for (int i = 0; i < cursor.getColumnCount(); i++) {
        switch (cursor.getType(i)) {
          case Cursor.FIELD_TYPE_INTEGER:
            fields.put(cursor.getColumnName(i), cursor.getLong(i));
            break;
          case Cursor.FIELD_TYPE_FLOAT:
            fields.put(cursor.getColumnName(i), cursor.getDouble(i));
            break;
          case Cursor.FIELD_TYPE_STRING:
            fields.put(cursor.getColumnName(i), cursor.getString(i));
            break;
        }
      }
      records.add(fields);
    }
    return records;
  }
}
