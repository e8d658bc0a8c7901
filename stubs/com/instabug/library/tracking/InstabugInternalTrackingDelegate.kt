/* Stand-in for the survey SDK's activity tracking: the activity in front, as the run sets it. */
package com.instabug.library.tracking

import android.app.Activity

class InstabugInternalTrackingDelegate {
    var targetActivity: Activity? = null

    companion object {
        @JvmStatic val instance = InstabugInternalTrackingDelegate()
    }
}
