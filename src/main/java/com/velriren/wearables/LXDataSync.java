package com.velriren.wearables;

import android.content.Context;
import android.os.Handler;

import java.util.List;
import java.util.Map;

/**
 * What a sync needs: the Android side of it and what to sync.
 */
public class LXDataSync {

  /**
   * Receives the synced records of one data type, each as its fields.
   */
  public interface Listener {
    void onSynced(String dataType, List<Map<String, Object>> records);
  }

  public static class AndroidContext {
    public final Context context;
    /**
     * Where the provider's answers come back; null means the main thread.
     */
    public final Handler handler;
    /**
     * Null when only permissions are asked.
     */
    public final Listener listener;

    public AndroidContext(Context context, Handler handler, Listener listener) {
      this.context = context;
      this.handler = handler;
      this.listener = listener;
    }
  }

  public static class EHRContext {
    /**
     * The health provider; "shealth" is Samsung Health.
     */
    public final String ehrType;
    public final List<String> dataTypes;
    /**
     * Records from this time on, in epoch milliseconds, are synced.
     */
    public final long startTime;

    public EHRContext(String ehrType, List<String> dataTypes, long startTime) {
      this.ehrType = ehrType;
      this.dataTypes = dataTypes;
      this.startTime = startTime;
    }
  }
}
