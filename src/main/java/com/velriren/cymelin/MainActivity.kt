/*
 * Covers the screen with a full-screen launch-screen dialog that the back key cannot dismiss while
 * React starts, and lets SplashModule close it later.
 */
package com.velriren.cymelin

import android.app.Dialog
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.velriren.cymelin.splash.SplashModule

class MainActivity : ReactActivity() {
    /**
     * Shown over the app from start until JS calls Splash.hide().
     */
    lateinit var splash: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        splash = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(R.layout.launch_screen)
            setCancelable(false)
            show()
        }
        // The hook is set before super.onCreate starts React, so it is in place before any JS
        // runs, and it dismisses on the UI thread.
        SplashModule.hideCallback = { runOnUiThread { splash.dismiss() } }
        super.onCreate(savedInstanceState)
    }
}
