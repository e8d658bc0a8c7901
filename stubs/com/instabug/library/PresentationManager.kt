/* Stand-in for the survey SDK's presentation queue: show runs the task on the main thread. */
package com.instabug.library

import android.os.*

class PresentationManager {
    fun show(task: Runnable) {
        Handler(Looper.getMainLooper()).post(task)
    }

    companion object {
        @JvmStatic val instance = PresentationManager()
    }
}
