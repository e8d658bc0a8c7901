/*
 * Holds the end-fast notification type string that NotificationsModule exports to JavaScript.
 */
package com.velriren.mobile.notifications

object Notifications {
    const val END_FAST_NOTIFICATION = "END_FAST_NOTIFICATION"
}
