/*
 * Exposes notification type names to JavaScript as constants of the native module "Notifications".
 * Under notificationTypes, endFast maps to END_FAST_NOTIFICATION. The module has no methods; React
 * Native reads getConstants when the module is set up.
 */
package com.velriren.mobile.notifications

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class NotificationsModule(reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {
    override fun getConstants(): Map<String, Any> {
        val constants = HashMap<String, Any>()
        constants["notificationTypes"] = mapOf(
                "endFast" to Notifications.END_FAST_NOTIFICATION
        )
        return constants
    }

    override fun getName() = "Notifications"
}
