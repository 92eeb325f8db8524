/*
 * Runs the app without a device by letting Robolectric stand in for the system, with launch() as
 * its only test and main() as the way in. Each of 50 rounds first sets up every activity queued on
 * the application shadow, then creates and starts every queued service and records it as running,
 * and then advances the looper 100 ms, so timers get 5000 ms in all. Intents for other packages
 * are only logged.
 */
package com.example.hellyonline

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.util.Log

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start (README), not a test: Robolectric plays Android's part. It launches the manifest's MAIN/LAUNCHER
 * activity, runs the main looper for the app's own timers, launches each activity and creates each service that
 * the app starts, prints the app's log, and at the end which activity is on screen and which dialogs are shown.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun launch() {
        // Sends every log line to standard output as it is written.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val host = shadowOf(app)
        // Grows across rounds, since setServices replaces the whole list the ActivityManager
        // reports.
        val running = mutableListOf<ActivityManager.RunningServiceInfo>()
        // Last activity set up, printed at the end as the one on screen.
        var onScreen: Activity? = null
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // 50 rounds of 100 ms idle give 5000 ms of looper time.
        repeat(50) {
            // Setting up one activity may start another, so the queue is drained until
            // nextStartedActivity returns null.
            while (intent != null) {
                val component = intent!!.component
                // Only this app's own activities are built; others, such as settings screens, are
                // just logged.
                if (component?.packageName == app.packageName) {
                    Log.i("Start", "launching ${component.shortClassName}")
                    @Suppress("UNCHECKED_CAST")
                    onScreen = Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent).setup().get()
                } else {
                    Log.i("Start", "the app opens $intent")
                }
                // Takes the next queued start, or null when none is left.
                intent = host.nextStartedActivity
            }
            // generateSequence stops at the first null, so every service queued by now is created
            // and started once.
            generateSequence { host.nextStartedService }.forEach { service ->
                Log.i("Start", "creating ${service.component!!.shortClassName}")
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(service.component!!.className) as Class<Service>, service).create().startCommand(0, 1)
                running += ActivityManager.RunningServiceInfo().apply { this.service = service.component }
                shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(running)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Picks up activities started by timers during the idle, for the next round.
            intent = host.nextStartedActivity
        }
        println("On screen: ${onScreen?.javaClass?.simpleName}")
        // Lists the titles of dialogs still showing.
        println("Dialogs shown: ${ShadowDialog.getShownDialogs().filter { it.isShowing }.joinToString { shadowOf(it as AlertDialog).title }}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
