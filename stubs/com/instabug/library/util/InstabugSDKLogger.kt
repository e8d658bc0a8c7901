/* Stand-in for the survey SDK's logger: warnings go to Android's log. */
package com.instabug.library.util

import android.util.Log

object InstabugSDKLogger {
    @JvmStatic
    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }
}
