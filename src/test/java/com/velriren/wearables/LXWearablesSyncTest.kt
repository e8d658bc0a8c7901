/*
 * Checks the wearables sync against Samsung Health as Start plays it: which types end up granted,
 * and which records a sync hands on.
 */
package com.velriren.wearables

import com.samsung.android.sdk.healthdata.SamsungHealth
import com.velriren.cymelin.Start
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LXWearablesSyncTest {
    private val start = Start()

    @Test
    fun requestPermissionsGrantsWhatThePersonAllowsOnlyForSamsungHealth() {
        start.line("""device.samsungHealthAllow ["steps", "hr"]""")
        assertEquals("  resolved null\n", start.line("""LXWearablesSync.requestPermissions ["fitbit",["hr"]]"""))
        assertTrue(start.line("""LXWearablesSync.requestPermissions ["shealth",["steps","sleep"]]""").endsWith("  resolved null\n"))
        // steps was allowed and asked for. hr was allowed but asked for only under fitbit, which
        // grants nothing. sleep was asked for but never allowed.
        assertEquals(listOf(true, false, false), listOf("steps", "hr", "sleep").map { it in SamsungHealth.granted })
    }

    @Test
    fun syncDataHandsOnGrantedRecordsFromTheStartTime() {
        start.line("""device.samsungHealthAllow ["pulse", "weight"]""")
        start.line("""LXWearablesSync.requestPermissions ["shealth",["pulse","weight"]]""")
        start.line("""device.samsungHealthRecord ["pulse", {"start_time": 10}]""")
        start.line("""device.samsungHealthRecord ["pulse", {"start_time": 30, "bpm": 70}]""")
        start.line("""device.samsungHealthRecord ["weight", {"start_time": 40, "kg": 61.5}]""")
        start.line("""device.samsungHealthRecord ["water", {"start_time": 40}]""")
        // From start time 20, the pulse record at 10 is dropped, and water is skipped because it
        // was never granted.
        assertEquals("  synced pulse [{start_time=30, bpm=70}]\n  synced weight [{start_time=40, kg=61.5}]\n",
            start.line("""device.syncData [["pulse","weight","water"], 20]"""))
    }
}
