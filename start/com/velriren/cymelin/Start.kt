/*
 * Runs MainActivity under Robolectric and plays the JS side from script lines: device actions
 * change the device or the servers, and Module.method lines call bridge methods and wait on their
 * promises. A bare module name prints its constants, and wait advances time. For each line, line
 * captures the output, then appends settled promises, new events sent to JS and new broadcasts,
 * each printed once.
 */
package com.velriren.cymelin

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import cognito.CognitoServer
import com.facebook.react.bridge.HostPromise
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.survey.d
import com.instabug.survey.models.Survey
import com.samsung.android.sdk.healthdata.SamsungHealth
import com.velriren.cymelin.api.CONTEXT
import com.velriren.cymelin.api.ENV_KEY
import com.velriren.wearables.LXDataSync
import com.velriren.wearables.LXWearablesSyncModule
import device.AndroidKeyStore
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.Duration
import com.instabug.survey.announcements.models.a_2 as Announcement
import com.instabug.survey.cache.a_2 as SurveyCache
import com.instabug.survey.common.a_2 as SurveyPresenter

/**
 * The start: runs the app under Robolectric as a phone would and plays the JS side, a line at a
 * time from the file in -Dcalls or standard input (the README lists the line forms).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val out = System.out
    private var controller = launch()
    /**
     * Read through the current controller, so it follows a relaunch.
     */
    val activity: MainActivity get() = controller.get()
    /**
     * These count the JS events and broadcasts already printed, so each line prints only new ones.
     * events restarts at 0 on a relaunch; broadcasts does not.
     */
    private var events = 0
    private var broadcasts = 0
    /** Calls to print once settled: later ones, such as signIn while the sign-in screen shows, by name. */
    private val pending = ArrayList<Pair<String, HostPromise>>()

    @Test
    fun run() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(CONTEXT, 0)
        // The hook prints the stored environment when the process ends, which also covers
        // toggleEnvironment ending it.
        Runtime.getRuntime().addShutdownHook(Thread { out.println("stored environment: " + prefs.getString(ENV_KEY, null)) })
        val calls = System.getProperty("calls", "-")
        val input = if (calls == "-") System.`in`.bufferedReader() else File(calls).bufferedReader()
        // Blank lines and lines starting with # are skipped; each played line is echoed after >
        // and followed by its output.
        input.lineSequence().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { out.print("> $it\n" + line(it)) }
    }

    /** Plays one line: what it settles, every event sent to JS and every broadcast; returns what it printed. */
    fun line(line: String): String {
        val printed = ByteArrayOutputStream()
        // Everything printed while the line plays goes into printed; the finally puts standard
        // output back even when the line throws.
        System.setOut(PrintStream(printed, true))
        try {
            // For example, AuthManager.signIn ["a","b"] splits into the head AuthManager.signIn
            // and the JSON array; a line with no arguments gets [].
            val (head, args) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "[]" } }
            val looper = shadowOf(Looper.getMainLooper())
            when {
                // Each second both sleeps in real time and advances the looper's clock, so
                // wall-clock reads and delayed tasks both see it pass.
                head == "wait" -> repeat(args.toInt()) {
                    Thread.sleep(1000)
                    looper.idleFor(Duration.ofSeconds(1))
                }
                head.startsWith("device.") -> device(head.substringAfter('.'), JSONArray(args))?.let { println("  $it") }
                '.' in head -> activity.call(head.substringBefore('.'), head.substringAfter('.'), args)?.let { promise ->
                    // The bridge runs the main looper until the promise settles or a screen waits for the person.
                    val deadline = System.currentTimeMillis() + 30_000
                    // The loop stops early when a screen is started for a result, since that
                    // promise settles only after a device action answers it, such as
                    // pickGoogleAccount.
                    while (promise.result == null && shadowOf(activity).peekNextStartedActivityForResult() == null &&
                        System.currentTimeMillis() < deadline) {
                        looper.idle()
                        Thread.sleep(5)
                    }
                    // A call that has already settled is printed bare; an unsettled one keeps its
                    // head as a prefix, so a later line shows which call settled.
                    pending.add((if (promise.result == null) "$head " else "") to promise)
                }
                else -> println("  " + (activity.modules[head] as ReactContextBaseJavaModule).getConstants())
            }
            looper.idle()
            // Prints and drops each pending call that has settled by now; the rest wait for a
            // later line.
            pending.removeAll { (call, promise) -> promise.result?.let { println("  $call$it") } != null }
            val sent = activity.reactContext.events
            sent.drop(events).forEach { (name, data) -> println("  event $name $data") }
            events = sent.size
            val intents = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
            intents.drop(broadcasts).forEach { println("  broadcast ${it.action} ${it.extras}") }
            broadcasts = intents.size
        } finally {
            System.setOut(out)
        }
        return printed.toString()
    }

    /** What the person or the device does. */
    private fun device(action: String, args: JSONArray): Any? = when (action) {
        "launch" -> {
            val intent = Intent(activity, MainActivity::class.java)
            args.optJSONObject(0)?.let { extras -> extras.keys().forEach { intent.putExtra(it, extras.getString(it)) } }
            // The old activity is taken down before the new one is built with the extras, each put
            // in as a string.
            controller.pause().stop().destroy()
            controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            events = 0
            null
        }
        "splashShowing" -> activity.splash.isShowing
        "addGoogleAccount" -> AccountManager.get(activity).addAccountExplicitly(Account(args.getString(0), "com.google"), null, null)
        "installPlayServices" -> shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        "pickGoogleAccount" -> {
            // An empty or missing name cancels the picker; otherwise the account name comes back
            // with RESULT_OK to the last activity started for a result.
            val picked = args.optString(0).takeIf { it.isNotEmpty() }?.let { Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, it) }
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
                if (picked != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, picked)
        }
        "cognitoTokenLifetime" -> CognitoServer.tokenLifetime = args.getLong(0)
        "cognitoOutage" -> CognitoServer.outage = args.getBoolean(0)
        "cognitoMfa" -> CognitoServer.mfaUsers.add(args.getString(0))
        "samsungHealthRecord" -> args.getJSONObject(1).let { fields ->
            SamsungHealth.records.getOrPut(args.getString(0)) { ArrayList() }.add(fields.keys().asSequence().associateWith(fields::get))
        }
        "samsungHealthAllow" -> SamsungHealth.personAllows.addAll((0 until args.length()).map(args::getString))
        "syncData" -> {
            val types = args.getJSONArray(0).let { a -> (0 until a.length()).map(a::getString) }
            // Calls the module's sync directly for Samsung Health from the given start time, with
            // no handler and a listener that prints each type's records.
            LXWearablesSyncModule.syncData(LXDataSync.AndroidContext(activity, null) { type, records -> println("  synced $type $records") },
                LXDataSync.EHRContext("shealth", types, args.getLong(1)))
        }
        "showSurvey", "showAnnouncement" -> {
            // Surveys are put in the cache before being handed over, but announcements are not.
            // The result is the started class and its extra keys, or null.
            d.current = d()
            InstabugInternalTrackingDelegate.instance.targetActivity = activity
            if (action == "showAnnouncement") SurveyPresenter.a().a(Announcement(args.getLong(0)))
            else SurveyPresenter.a().a(Survey(args.getLong(0), args.optBoolean(1)).also { SurveyCache.surveys[it.id] = it })
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { "started ${it.component?.className} with ${it.extras?.keySet()?.toList()}" }
        }
        else -> throw IllegalArgumentException("no device action $action")
    }.takeUnless { it == Unit }

    companion object {
        /** Plays the key store and Cognito, then launches MainActivity as the launcher does. */
        private fun launch() = Robolectric.buildActivity(MainActivity::class.java).also {
            // buildActivity has only created the controller at this point, so the key store and
            // the Cognito server, using the application's pool id, are ready before setup runs
            // onCreate.
            AndroidKeyStore.install()
            CognitoServer.start((RuntimeEnvironment.getApplication() as MainApplication).apiConfig.poolId)
        }.setup()
    }
}
